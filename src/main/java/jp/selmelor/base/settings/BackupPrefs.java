/*
 * Stores a backup flag and a last-backup time for preferences and for the database, in a private
 * preferences file named prefsName. FileBackupAgent reads the flags in onCreate and onBackup,
 * stamps the times after a pass and then clears the flags. Writes use commit, so each value is on
 * disk when its setter returns.
 */
package jp.selmelor.base.settings;

import android.content.Context;
import android.content.SharedPreferences;

import jp.selmelor.base.data.BaseApp;
import jp.selmelor.base.util.Base64Decoder;

public abstract class BackupPrefs {

    /**
     * The agent's preferences helper also lists this name, so this store is backed up together
     * with the app preferences.
     */
    public static final String prefsName = Base64Decoder.decodeBase64("c2VydmljZXByZWZz");

    private static final String
            reservedKey = Base64Decoder.decodeBase64("ZGVtb19hY3Rpb24="),
            prefsStateKey = Base64Decoder.decodeBase64("YmFja3VwX3N0YXRlX3ByZWZz"),
            databaseStateKey = Base64Decoder.decodeBase64("YmFja3VwX3N0YXRlX2RhdGFiYXNl"),
            prefsTimeKey = Base64Decoder.decodeBase64("YmFja3VwX3RpbWVfcHJlZnM="),
            databaseTimeKey = Base64Decoder.decodeBase64("YmFja3VwX3RpbWVfZGF0YWJhc2U=");

    /**
     * Opened through BaseApp.getInstance() when the class loads, so that instance must exist
     * before BackupPrefs is first used.
     */
    public static SharedPreferences preferences =
            BaseApp.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);

    public static void setPrefsBackupTime(Context context, long time) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit()
                .putLong(prefsTimeKey, time)
                .commit();
    }

    public static void setPrefsBackupEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(prefsStateKey, enabled)
                .commit();
    }

    /**
     * Defaults to true, so a flag that was never written counts as enabled; the database flag
     * below behaves the same way.
     */
    public static boolean isPrefsBackupEnabled(Context context) {
        return context
                .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getBoolean(prefsStateKey, true);
    }

    public static void setDatabaseBackupTime(Context context, long time) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit()
                .putLong(databaseTimeKey, time)
                .commit();
    }

    public static void setDatabaseBackupEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(databaseStateKey, enabled)
                .commit();
    }

    public static boolean isDatabaseBackupEnabled(Context context) {
        return context
                .getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getBoolean(databaseStateKey, true);
    }

    /**
     * Zero means no backup time has been recorded; the database time has the same default.
     */
    public static long getPrefsBackupTime(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getLong(prefsTimeKey, 0);
    }

    public static long getDatabaseBackupTime(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getLong(databaseTimeKey, 0);
    }
}
