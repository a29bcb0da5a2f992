/*
 * Shows a bundled license page in a WebView, with the theme, Up arrow and finish broadcast
 * inherited from BaseFinishActivity.
 */
package jp.selmelor.base.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;

import jp.selmelor.base.R;
import jp.selmelor.base.util.Base64Decoder;

/**
 * ライセンス表示Activity.
 */
@SuppressLint("Registered")
public class LicenseActivity extends BaseFinishActivity {

    /**
     * Activityを作成する.
     * @param savedInstanceState 状態保存
     */
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
		// Must run first so the base class sets the theme before the layout is inflated.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_activity_license);
		final WebView webView = (WebView) findViewById(R.id.licenseWebView);
		// The page address is stored Base64-encoded and decoded at runtime before loading.
		webView.loadUrl(Base64Decoder.decodeBase64("ZmlsZTovLy9hbmRyb2lkX2Fzc2V0L2xpY2Vuc2UuaHRtbA=="));
	}

}
