package jp.selmelor.base.data;

/**
 * The edition of this build: the free one for Google Play.
 */
public final class BuildFlavor {

    /**
     * Fixed at false in this build, so edition checks always take the free path.
     */
    public static boolean isPro() {
        return false;
    }

    public static boolean isAmazon() {
        return false;
    }
}
