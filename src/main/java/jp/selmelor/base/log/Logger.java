package jp.selmelor.base.log;

import android.util.Log;

/**
 * Debug log lines under one tag.
 */
public final class Logger {

    private static final String TAG = "selmelor";

    public static void log(final String message) {
        Log.d(TAG, message);
    }

    /**
     * Logs the method that called it.
     */
    public static void trace() {
        // Frame 0 is trace() itself, so frame 1 is its caller, logged like "a.B.run:42".
        final StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
    }
}
