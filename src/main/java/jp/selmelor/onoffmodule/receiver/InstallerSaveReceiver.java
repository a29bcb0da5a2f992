package jp.selmelor.onoffmodule.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.selmelor.onoffmodule.ExtendedAccessibilityService;
import jp.selmelor.onoffmodule.data.ModuleSettings;

/**
 * Receives the installer registration notification's tap and has the accessibility service
 * register the app in front as the installer.
 */
public class InstallerSaveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The receiver only forwards. The service records whichever app is in front, so the tap
        // must come while that app is showing.
        context.startService(new Intent(context, ExtendedAccessibilityService.class)
                .putExtra(ModuleSettings.EXTRA_REGISTER_INSTALLER, true));
    }
}
