package jp.selmelor.base.helper;

/**
 * Chooses the screens' theme; both have an action bar.
 */
public final class ThemeResolver {

    /**
     * True picks the dark Holo theme and false the light one; both are platform styles.
     */
    public static int getThemeId(final boolean dark) {
        return dark ? android.R.style.Theme_Holo : android.R.style.Theme_Holo_Light;
    }
}
