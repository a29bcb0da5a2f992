/*
 * Flips the stored app-enabled flag each time the activity is launched, then closes without ever
 * showing a screen. It reads the flag and saves its inverse. It then broadcasts ACTION_ON or
 * ACTION_OFF with the manual extra, shows a toast if enabled, and notifies the settings screen
 * through a local broadcast.
 */
package jp.selmelor.onoffmodule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.onoffmodule.data.ModuleSettings;

public class AssistActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// アプリを有効にする場合としない場合で次の処理を切り替え
		boolean appEnabled = !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ModuleSettings.APP_STATE, false);

		// 新しい状態を保存する
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(ModuleSettings.APP_STATE, appEnabled).commit();

		// 全てのサービスにブロードキャストを送信
		Intent broadcast = new Intent(appEnabled ? AppConstants.ACTION_ON : AppConstants.ACTION_OFF);
		broadcast.putExtra(AppConstants.EXTRA_MANUAL, true);
		// The broadcast has no target package, so every receiver registered for the action gets
		// it, unlike the per-package broadcasts used elsewhere.
		sendBroadcast(broadcast);
		// 必要ならトースト
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("toast_assist", true))
			Toast.makeText(getApplicationContext(), getString(appEnabled ? R.string.toast_app_on : R.string.toast_app_off), Toast.LENGTH_SHORT).show();
		// PreferenceActivityに通知
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ModuleSettings.APP_STATE_CHANGE));

		// Calling finish at the end of onCreate means the activity does its work and closes
		// without staying visible.
		finish(); // アクティビティを終了
	}
}
