package jp.selmelor.onoffmodule.preference;

import android.preference.PreferenceManager;

import jp.selmelor.base.data.BaseApp;

/**
 * Whether the promotion was shown, so that it shows once per install.
 */
public final class PromotionState {

    private static final String KEY_PROMOTION_SHOWN = "promotion_shown";

    public static boolean isPromotionShown() {
        // Defaults to false, so a fresh install shows the promotion.
        return PreferenceManager.getDefaultSharedPreferences(BaseApp.getInstance()).getBoolean(KEY_PROMOTION_SHOWN, false);
    }

    public static void markPromotionShown() {
        // commit() writes synchronously, so the flag is stored before this returns.
        PreferenceManager.getDefaultSharedPreferences(BaseApp.getInstance()).edit().putBoolean(KEY_PROMOTION_SHOWN, true).commit();
    }
}
