/*
 * Settings-screen base that, on each resume, makes sure overlays are allowed and that the flavor's
 * background service is running. onResume calls checkOverlayAndStartService, which either opens
 * the system overlay-permission page with request code 11 or starts the pro or free service when
 * it is not already running. Code 11 comes back to onActivityResult, which checks again if
 * overlays were granted and closes the screen otherwise; all other codes go to the parent's backup
 * handling.
 */
package jp.selmelor.base.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.selmelor.base.data.AppStrings;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.BuildFlavor;
import jp.selmelor.base.helper.PermissionChecker;
import jp.selmelor.base.system.ServiceChecker;

/**
 * サービスを実行することを前提にしたPreferenceActivity
 * 表示再開時にサービスを開始
 */
public abstract class BaseServicePreferenceActivity extends BaseFinishPreferenceActivity {

    /**
     * Subclasses set this to false to keep onResume from checking the overlay permission or
     * starting the service.
     */
    protected boolean serviceEnabled = true;

    /**
     * Activityを作成する
     * @param savedInstanceState Savedされた状態
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 設定の許可を受け取る
     * @param requestCode RequestCode
     * @param resultCode ResultCode
     * @param data Intent
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The permission is read again instead of trusting resultCode.
        if (requestCode == 11) {
            if (PermissionChecker.canDrawOverlays(this)) {
                checkOverlayAndStartService();
            } else {
                // If overlays are still denied, the screen closes rather than reopening the
                // permission page.
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * オーバーレイ権限を確認し、サービスを開始する
     */
    private void checkOverlayAndStartService() {
        // The page opens when overlays are not allowed or when the launching intent asks for it;
        // the extra is cleared first, so a forced request happens once and not on every later
        // resume.
        if (!PermissionChecker.canDrawOverlays(this) || getIntent().getBooleanExtra(AppConstants.EXTRA_REQUEST_OVERLAY, false)) {
            getIntent().putExtra(AppConstants.EXTRA_REQUEST_OVERLAY, false);
            startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse(AppStrings.PACKAGE_URI_PREFIX + getPackageName())), 11);
        } else if (!ServiceChecker.isRunning(this,
                (BuildFlavor.isPro() ? AppConstants.PRO_SERVICE_CLASS : AppConstants.FREE_SERVICE_CLASS).getName())) {
            // After the permission page returns, both onActivityResult and the following onResume
            // reach this point, so the ServiceChecker test keeps the service from being started
            // twice.
            startService(new Intent(this,
                    (BuildFlavor.isPro()) ? AppConstants.PRO_SERVICE_CLASS : AppConstants.FREE_SERVICE_CLASS));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including after returning from the permission page.
        if (serviceEnabled) {
            checkOverlayAndStartService();
        }
    }
}
