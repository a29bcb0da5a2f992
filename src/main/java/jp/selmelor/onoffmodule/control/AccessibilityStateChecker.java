package jp.selmelor.onoffmodule.control;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import jp.selmelor.onoffmodule.ExtendedAccessibilityService;

/**
 * Tells whether the user has enabled ExtendedAccessibilityService.
 */
public final class AccessibilityStateChecker {

    public static boolean isEnabled(final Context context) {
        final String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // A null setting means no accessibility service is enabled.
        if (enabled == null)
            return false;
        final ComponentName service = new ComponentName(context, ExtendedAccessibilityService.class);
        final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        // Entries are colon-separated flattened names. Comparing ComponentNames matches both the
        // full and the ".Class" short form. An entry without "/" unflattens to null and never
        // matches.
        for (final String name : splitter) {
            if (service.equals(ComponentName.unflattenFromString(name)))
                return true;
        }
        return false;
    }
}
