/*
 * A settings screen that keeps the background module running or reloaded as settings change, and
 * keeps the on/off checkbox in step with the stored state. Below Ice Cream Sandwich it starts,
 * reloads or stops OnOffModuleService. From Ice Cream Sandwich on it relies on
 * ExtendedAccessibilityService: it prompts the user to enable the service when it is off, and
 * sends it a reload start command on each settings change. onCreate registers two receivers and
 * onDestroy removes them. One is local and handles state changes such as those from
 * AssistActivity; the other handles system dialogs closing.
 */
package jp.selmelor.onoffmodule;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import jp.selmelor.base.activity.BaseFinishPreferenceActivity;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.DialogData;
import jp.selmelor.base.system.ServiceChecker;
import jp.selmelor.base.ui.DialogLauncher;
import jp.selmelor.onoffmodule.control.AccessibilityStateChecker;
import jp.selmelor.onoffmodule.control.ConfigChecker;
import jp.selmelor.onoffmodule.data.ModuleSettings;
import jp.selmelor.onoffmodule.dialog.AccessibilitySettingsListener;
import jp.selmelor.onoffmodule.dialog.PromotionDialog;
import jp.selmelor.onoffmodule.preference.OnOffPreferenceFragment;
import jp.selmelor.onoffmodule.preference.PreferenceController;
import jp.selmelor.onoffmodule.preference.PromotionState;

public class MainActivity extends BaseFinishPreferenceActivity {

	/**
	 * Matches the local broadcast that AssistActivity sends after toggling the stored state.
	 */
	protected final IntentFilter preferenceChangeFilter = new IntentFilter(ModuleSettings.APP_STATE_CHANGE);
	/**
	 * A system action sent when system dialogs are dismissed, for example when Home is pressed.
	 */
	protected final IntentFilter closeDialogFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

	/**
	 * 再起動の必要を伝え、再起動を行う
	 */
	@Override
	public final void onRestartRequired() {
		// 起動中のモジュールに通知する
		Intent broadcast = new Intent(AppConstants.ACTION_ON);
		broadcast.putExtra(AppConstants.EXTRA_MANUAL, true);
		sendBroadcast(broadcast);
		// 自分自身をいったん閉じて開きなおす
		final Intent i = getIntent();
		// Turning off the transition around both finish and start, together with the no-animation
		// flag, makes the relaunch with the same intent look like an in-place refresh.
		overridePendingTransition(0, 0);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(i);
	}

	protected final BroadcastReceiver preferenceSyncReceiver = new PreferenceSyncReceiver();

	private final class PreferenceSyncReceiver extends BroadcastReceiver {

		@Override
		@SuppressLint("NewApi")
		public final void onReceive(Context context, Intent intent) {
			// Ignores other actions, and does nothing before the fragment helper exists.
			if (intent == null || !ModuleSettings.APP_STATE_CHANGE.equals(intent.getAction())) return;
			if (OnOffPreferenceFragment.helper == null) return;

			final boolean enable = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ModuleSettings.APP_STATE, false);
			// Only the fragment-based screen has its checkbox updated here.
			if (OnOffPreferenceFragment.helper.isUsingFragment())
				((CheckBoxPreference)OnOffPreferenceFragment.helper.getFragment().findPreference(ModuleSettings.APP_STATE)).setChecked(enable);
		}
	}

	/**
	 * 設定の変更を監視して必要ならモジュールを再起動
	 */
	@Override
	public final void onSettingsChanged() {
		// Below ICS, the plain service is started with the reload flag if configured, or stopped
		// if it is running but no longer configured. Otherwise nothing happens.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			/**
			 * 設定に変更があったので再構成
			 */
			// 設定されている
			if (ConfigChecker.isConfigured(this))
				// サービスを起動
				startService(new Intent(MainActivity.this, OnOffModuleService.class).putExtra(AppConstants.EXTRA_RELOAD, true));
				// 設定されていない
			else if (ServiceChecker.isRunning(this, OnOffModuleService.class.getName()))
				// サービスを停止
				stopService(new Intent(MainActivity.this, OnOffModuleService.class));
		} else if (AccessibilityStateChecker.isEnabled(this)) {
			// パッケージの変更を ExtendedAccessibilityService に通知する
			final Intent update = new Intent(this, ExtendedAccessibilityService.class);
			// Delivered to ExtendedAccessibilityService.onStartCommand, which rebuilds its rules.
			// Nothing is sent when the accessibility service is not enabled.
			update.putExtra(AppConstants.EXTRA_RELOAD, true);
			startService(update);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only pre-Honeycomb versions install a PreferenceController.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			settingsHelper = new PreferenceController(MainActivity.this, this);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			/**
			 * 設定確認
			 */
			// サービスを起動する
			if (ConfigChecker.isConfigured(MainActivity.this) && !ServiceChecker.isRunning(this, OnOffModuleService.class.getName()))
				startService(new Intent(MainActivity.this, OnOffModuleService.class));
		} else if (!AccessibilityStateChecker.isEnabled(this)) {
			// パッケージを監視するアクセシビリティサービスが存在しなければダイアログを表示
			final DialogData dialog = new DialogData(MainActivity.this);

			// ダイアログのタイトル
			dialog.setTitle(R.string.dialog_title_check);

			// メッセージにアプリ名を組み込んで
			final String appName = getString(R.string.app_name);
			dialog.message = dialog.context.getString(R.string.dialog_message_accessibility, appName);

			// OK ボタン（アクセシビリティ設定ページを開く）
			dialog.setListener(new DialogData.InputListener() {
				@Override
				public final void onClick(DialogInterface d, boolean yes) {
					if (yes) {
						// Reuses the settings-opening listener as if its positive button had been
						// pressed.
						new AccessibilitySettingsListener(MainActivity.this).onClick(d, DialogInterface.BUTTON_POSITIVE);
					}
				}
			});
			dialog.prepare();
			DialogLauncher.show(dialog);
		}

		// Both registrations are undone in onDestroy. The preference receiver is registered
		// locally, so only in-process broadcasts reach it.
		registerReceiver(closeDialogReceiver, closeDialogFilter);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(preferenceSyncReceiver, preferenceChangeFilter);

		// The promotion is marked as shown before it is shown, so it is offered once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !PromotionState.isPromotionShown()) {
			PromotionState.markPromotionShown();
			PromotionDialog.showPromotion(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getMenuInflater().inflate(R.menu.main, menu);
		// Returns true on every version, even when no menu was inflated.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(closeDialogReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(preferenceSyncReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case R.id.action_notification_access:
				// No dialog is involved here, so null is passed as the dialog.
				new AccessibilitySettingsListener(this).onClick(null, DialogInterface.BUTTON_POSITIVE);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private final class CloseDialogReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			/**
			 * 必要ならモジュールを閉じる
			 */
			if (ModuleSettings.initialized) {
				// The flag is reset only when set, so repeated dialog-close broadcasts send the
				// overlay ACTION_ON only once.
				ModuleSettings.initialized = false;
				// オーバーレイを閉じる
				Intent broadcast = new Intent(AppConstants.ACTION_ON);
				broadcast.putExtra(AppConstants.EXTRA_OVERLAY, true);
				context.sendBroadcast(broadcast);
			}
		}

	}

	/**
	 * Kept as a field so the same instance is registered in onCreate and unregistered in
	 * onDestroy.
	 */
	protected final BroadcastReceiver closeDialogReceiver = new CloseDialogReceiver();

}
