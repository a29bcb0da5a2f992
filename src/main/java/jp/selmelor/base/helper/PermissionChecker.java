package jp.selmelor.base.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Overlay permission: asked for from Marshmallow, granted at install before it.
 */
public final class PermissionChecker {

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(final Context context) {
        // The short-circuit keeps Settings.canDrawOverlays, an API 23 call, from running on older
        // releases.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
}
