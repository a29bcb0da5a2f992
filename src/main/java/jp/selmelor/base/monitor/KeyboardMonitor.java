package jp.selmelor.base.monitor;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;

import jp.selmelor.base.data.BaseApp;

/**
 * Tells whether a soft keyboard is on screen, whichever app opened it, from the visible height of
 * the input-method window that the system's input-method manager reports.
 */
public final class KeyboardMonitor {

    /**
     * Fetched on first use, and replaced whenever update() runs.
     */
    private static InputMethodManager inputMethodManager;

    /**
     * Takes hold of the input-method manager again, for example after the screen came back on.
     */
    public static void update() {
        // Needs BaseApp's instance, so it must not run before Application.onCreate.
        inputMethodManager = (InputMethodManager) BaseApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static boolean isShowing() {
        if (inputMethodManager == null)
            update();
        try {
            // Not part of the public SDK, so it is looked up at run time.
            final Method visibleHeight = InputMethodManager.class.getMethod("getInputMethodWindowVisibleHeight");
            // A height above zero counts as showing. Any failure, including the method being
            // absent, reads as hidden.
            return (Integer) visibleHeight.invoke(inputMethodManager) > 0;
        } catch (Exception e) {
            e.toString();
            return false;
        }
    }
}
