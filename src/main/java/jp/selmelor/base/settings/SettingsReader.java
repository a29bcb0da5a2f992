/*
 * Reads whether the restart preference is on, straight from the package-named preferences file in
 * multi-process mode.
 */
package jp.selmelor.base.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.AppStrings;
import jp.selmelor.base.data.BuildFlavor;
import jp.selmelor.base.util.Base64Decoder;

public final class SettingsReader {

    @SuppressLint("InlinedApi")
    public static boolean isFlagEnabled(Activity activity) {
        // The value is stored as a string and given to Boolean.parseBoolean, so only the text true
        // in any letter case reads as on. If the key is absent, the flavor-specific default string
        // is parsed the same way.
        return Boolean.parseBoolean(
                activity.getSharedPreferences(activity.getPackageName() + Base64Decoder.decodeBase64("X3ByZWZlcmVuY2Vz"),
                        Context.MODE_MULTI_PROCESS)
                        .getString(AppConstants.KEY_RESTART_PREFERENCE,
                                BuildFlavor.isAmazon() ?
                                        AppStrings.RESTART_PREFERENCE_DEFAULT_AMAZON
                                        :
                                        AppStrings.RESTART_PREFERENCE_DEFAULT));
    }

}
