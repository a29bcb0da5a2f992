package jp.selmelor.base.data;

/**
 * Fixed strings of the base screens: the signature digest, store addresses and the parts of
 * package names that PackageNames strips.
 */
public final class AppStrings {

    /**
     * Both restart defaults are the strings "true" and "false", not booleans. "SHA-256" must name
     * a MessageDigest algorithm.
     */
    public static final String
            DIGEST_ALGORITHM = "SHA-256",
            PRELOAD_CLASS_NAME = "jp.selmelor.onoffmodule.component.AppListsDialogPreference",
            BACKUP_MIME_TYPE = "application/zip",
            PACKAGE_URI_PREFIX = "package:",
            STORE_URI = "market://details?id=",
            AMAZON_STORE_URI = "amzn://apps/android?p=",
            RESTART_PREFERENCE_DEFAULT = "true",
            RESTART_PREFERENCE_DEFAULT_AMAZON = "false",
            PACKAGE_PREFIX = "jp.selmelor.",
            PACKAGE_SEGMENT = "free.",
            PRO_SUFFIX = ".pro";
}
