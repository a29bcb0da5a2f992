package jp.selmelor.onoffmodule.data;

import android.graphics.drawable.Drawable;

/**
 * A launcher app as the app lists show it.
 */
public final class AppEntry {
    /**
     * A plain holder whose fields stay null until a caller sets them.
     */
    public Drawable icon;
    public String label;
    public String packageName;
    public String description;
}
