package jp.selmelor.base.system;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Tells whether a service of this app is running.
 */
public final class ServiceChecker {

    public static boolean isRunning(final Context context, final String className) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE sets no limit on the listed services. Only the class name is compared,
        // not the package.
        for (final ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(info.service.getClassName()))
                return true;
        }
        return false;
    }
}
