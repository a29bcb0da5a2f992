/*
 * Screen with no layout of its own that opens the system overlay-permission page for this package
 * as soon as it is created. When the page returns, the pro or free service, chosen by build
 * flavor, starts only if overlays are now allowed, and the activity finishes in every case, so the
 * user sees only the system page.
 */
package jp.selmelor.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.AppStrings;
import jp.selmelor.base.data.BuildFlavor;
import jp.selmelor.base.helper.PermissionChecker;

/**
 * オーバーレイ権限を表示し、返答を受け取ってサービスを開始する
 */
public class PermissionOverlayActivity extends Activity {

    /**
     * 権限管理画面を表示する
     * @param savedInstanceState Savedされた状態
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request code 11 is the one onActivityResult checks; the URI built from the prefix and
        // package name points the page at this app.
        startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse(AppStrings.PACKAGE_URI_PREFIX + getPackageName())), 11);
    }

    /**
     * 設定の許可を受け取る
     * @param requestCode RequestCode
     * @param resultCode ResultCode
     * @param data Intent
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // resultCode is ignored; the permission itself is read again to decide whether to start
        // the service.
        if (requestCode == 11 && PermissionChecker.canDrawOverlays(this)) {
            startService(new Intent(this,
                    (BuildFlavor.isPro()) ? AppConstants.PRO_SERVICE_CLASS : AppConstants.FREE_SERVICE_CLASS));
        }
        // Runs on every result, granted or not, so this screen never stays open.
        finish();
    }

}
