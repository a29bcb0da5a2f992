/*
 * Keeps the on/off controller running in the background. onCreate registers a ScreenOnOffReceiver
 * for screen-on and screen-off broadcasts and starts OnOffController's polling. onStartCommand
 * reads the first matching extra and stops, starts or restarts the controller. onDestroy stops the
 * controller and unregisters the receiver. OnOffController keeps its state in static fields, so
 * each start from here resets that shared state.
 */
package jp.selmelor.onoffmodule;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.onoffmodule.control.OnOffController;
import jp.selmelor.onoffmodule.data.ModuleSettings;
import jp.selmelor.onoffmodule.receiver.ScreenOnOffReceiver;

public class OnOffModuleService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private BroadcastReceiver	screenReceiver	= null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenReceiver = new ScreenOnOffReceiver();
		this.registerReceiver(screenReceiver, intentFilter);
		OnOffController.stopTimer();
		OnOffController.start(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service with a null intent, so a null intent
		// returns without touching the controller.
		if (intent != null) {
			if (intent.getBooleanExtra(Intent.ACTION_SCREEN_OFF, false)) {
				OnOffController.stopTimer();
			}
			else if (intent.getBooleanExtra(Intent.ACTION_SCREEN_ON, false)) {
				OnOffController.start(this);
			}
			else if (intent.getBooleanExtra(AppConstants.EXTRA_RELOAD, false)) {
				OnOffController.stopTimer();
				OnOffController.start(this);
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		OnOffController.stopTimer();
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
	}
}
