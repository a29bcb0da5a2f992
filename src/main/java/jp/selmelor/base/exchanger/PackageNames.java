/*
 * Derives the name strings used to label and recognise backup archives, and the app data directory
 * path. Each name removes AppStrings fragments from the package name with replaceAll, which treats
 * those fragments as regular expressions.
 */
package jp.selmelor.base.exchanger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.selmelor.base.data.AppStrings;
import jp.selmelor.base.data.BuildFlavor;
import jp.selmelor.base.util.Base64Decoder;

public final class PackageNames {

    public static String getBackupName(Context context) {
        // In the pro flavor PRO_SUFFIX is removed as well. If the two flavors' package names
        // differ only by that suffix, both then yield the same name.
        return BuildFlavor.isPro() ?
                context.getPackageName()
                        .replaceAll(AppStrings.PACKAGE_SEGMENT, "")
                        .replaceAll(AppStrings.PRO_SUFFIX, "")
                : context.getPackageName()
                        .replaceAll(AppStrings.PACKAGE_SEGMENT, "");
    }

    public static String getBackupNameWithSuffix(Context context) {
        // In the pro flavor this returns the same as getBackupName; the other flavor appends
        // PRO_SUFFIX instead.
        return BuildFlavor.isPro() ?
                context.getPackageName()
                        .replaceAll(AppStrings.PACKAGE_SEGMENT, "")
                        .replaceAll(AppStrings.PRO_SUFFIX, "")
                : context.getPackageName()
                        .replaceAll(AppStrings.PACKAGE_SEGMENT, "")
                        + AppStrings.PRO_SUFFIX;
    }

    public static String getBackupNamePrefix(Context context) {
        return AppStrings.PACKAGE_PREFIX + AppStrings.PACKAGE_SEGMENT + context.getPackageName()
                .replaceAll(AppStrings.PACKAGE_PREFIX, "")
                .replaceAll(AppStrings.PACKAGE_SEGMENT, "")
                .replaceAll(AppStrings.PRO_SUFFIX, "");
    }

    public static String getDataDirPath(Context context) {
        PackageManager pkgMgr = context.getPackageManager();
        // appDataDir starts as the bare package name and keeps that value if the package lookup
        // fails. The result ends with the decoded suffix, so callers append relative paths to it
        // directly.
        String pkg = context.getPackageName(), appDataDir = pkg;
        try {
            PackageInfo pkgInfo = pkgMgr.getPackageInfo(pkg, 0);
            appDataDir = pkgInfo.applicationInfo.dataDir;
        } catch(PackageManager.NameNotFoundException e) {
            e.toString();
        }
        return appDataDir + Base64Decoder.decodeBase64("Lw==");
    }
}
