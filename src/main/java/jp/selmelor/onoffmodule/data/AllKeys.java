package jp.selmelor.onoffmodule.data;

/**
 * Filter keys of the chosen apps.
 */
public final class AllKeys {

    /**
     * Every receiver; never a package name.
     */
    public static final String ALL_KEY = "*";
}
