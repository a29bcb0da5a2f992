/*
 * A dialog button listener that opens the system accessibility settings. On Lollipop and later it
 * first marks ModuleSettings as initialized, broadcasts an overlay off and shows a long toast.
 */
package jp.selmelor.onoffmodule.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.onoffmodule.R;
import jp.selmelor.onoffmodule.data.ModuleSettings;

public final class AccessibilitySettingsListener implements DialogInterface.OnClickListener {

	final Context	context;

	public AccessibilitySettingsListener(Context context) {
		this.context = context;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ModuleSettings.initialized = true;
			Intent i = new Intent(AppConstants.ACTION_OFF);
			i.putExtra(AppConstants.EXTRA_OVERLAY, true);
			context.sendBroadcast(i);
			Toast.makeText(context, R.string.toast_release_app, Toast.LENGTH_LONG).show();
		}
		Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		// NEW_TASK is needed because the stored context may not be an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

}
