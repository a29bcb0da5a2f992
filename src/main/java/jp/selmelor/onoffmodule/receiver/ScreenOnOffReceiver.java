package jp.selmelor.onoffmodule.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.selmelor.onoffmodule.OnOffModuleService;

/**
 * Hands screen off and on to OnOffModuleService, as an extra named by the action.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The action string becomes the extra key, for example "android.intent.action.SCREEN_OFF"
        // set to true.
        context.startService(new Intent(context, OnOffModuleService.class).putExtra(intent.getAction(), true));
    }
}
