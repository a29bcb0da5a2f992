package jp.selmelor.base.component;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * The base of the app's dialog preferences.
 */
public abstract class BaseDialogPreference extends DialogPreference {

    /**
     * The preference inflater uses this two-argument constructor for entries declared in XML.
     */
    public BaseDialogPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
