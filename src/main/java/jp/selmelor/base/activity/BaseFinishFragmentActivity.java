/*
 * Same close-on-broadcast base as the plain Activity variant, but for support-library
 * FragmentActivity screens. Here the theme from the settings flag is applied on every API level,
 * and both the receiver and its filter are protected so a subclass can replace them. Reassign
 * finishReceiver only before onCreate registers it, since onDestroy unregisters whatever the field
 * holds at that point.
 */
package jp.selmelor.base.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.helper.ThemeResolver;
import jp.selmelor.base.settings.SettingsReader;

/**
 * すべての画面に適用する共通機能をまとめたFragmentActivity
 * 表示開始時にテーマを設定、終了用のブロードキャストを受け取って終了できる機能を提供する
 */
@SuppressLint("NewApi")
public abstract class BaseFinishFragmentActivity extends FragmentActivity {

	/**
	 * Controls only the Up arrow in this class; the theme is set regardless of this flag.
	 */
	protected boolean homeUpEnabled = true;
    /**
     * Built once per instance and matches only the ACTION_FINISH action.
     */
    protected final IntentFilter finishFilter = new IntentFilter(AppConstants.ACTION_FINISH);

    /**
     * 終了用のブロードキャストを受け取るBroadcastReceiver
     */
	protected BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        /**
         * 画面表示を終了
         * @param context Context
         * @param intent 受信したIntent
         */
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			finish();
		}
	};

    /**
     * 表示開始時に、設定に応じたテーマを適用する
     * @param savedInstanceState Activityを再作成する場合、Bundleからの状態値
     */
	@SuppressLint("NewApi")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied right after super.onCreate and before subclasses inflate their layout, so their
        // views pick up the themed styles.
        setTheme(ThemeResolver.getThemeId(SettingsReader.isFlagEnabled(this)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && homeUpEnabled) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
		}
        // Stays registered while the activity is stopped, so a finish broadcast also closes
        // screens sitting in the back stack.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver, finishFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must match the registration in onCreate, or the receiver keeps a reference to this
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    /**
     * ActionBarのホームボタンが押されたら、画面表示を終了する
     * @param item 選択されたメニュー項目
     * @return 処理した場合はtrue
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            switch (item.getItemId()) {
                // Up finishes this screen; other items go to the superclass.
                case android.R.id.home:
                    finish();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
