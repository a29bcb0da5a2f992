/*
 * Base for plain activities that applies a theme picked from a settings flag, shows the action bar
 * Up arrow and closes itself when a local finish broadcast arrives. onCreate registers the
 * receiver with the process-wide LocalBroadcastManager and onDestroy unregisters it, so every open
 * subclass screen finishes together when ACTION_FINISH is sent. Both the Up item and the broadcast
 * end in finish().
 */
package jp.selmelor.base.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.helper.ThemeResolver;
import jp.selmelor.base.settings.SettingsReader;

/**
 * すべての画面に適用する共通機能をまとめたActivity
 * 表示開始時にテーマを設定、終了用のブロードキャストを受け取って終了できる機能を提供する
 */
public abstract class BaseFinishActivity extends Activity {

	/**
	 * Read in onCreate after super.onCreate, so a subclass must set it to false before then, for
	 * example in a field initializer; false skips both the theme and the Up arrow here.
	 */
	protected boolean homeUpEnabled = true;

    /**
     * 終了用のブロードキャストを受け取るBroadcastReceiver
     */
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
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
		// The theme is set only together with the Up arrow, so below Honeycomb or with
		// homeUpEnabled false the activity keeps its default theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && homeUpEnabled) {
			setTheme(ThemeResolver.getThemeId(SettingsReader.isFlagEnabled(this)));
            getActionBar().setDisplayHomeAsUpEnabled(true);
		}
        // getInstance returns one manager per process, so the unregister in onDestroy, which
        // passes this instead of the application context, still reaches the same manager.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver, new IntentFilter(AppConstants.ACTION_FINISH));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
                // The Up arrow just finishes this screen; other items and older API levels fall
                // through to the superclass.
                case android.R.id.home:
                    finish();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
