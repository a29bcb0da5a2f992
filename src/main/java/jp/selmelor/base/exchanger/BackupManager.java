/*
 * Builds, shares, saves and restores a zip backup of the app's shared preferences, settings file
 * and two database files. createBackupFile is the common step behind shareBackup,
 * saveBackupToStorage and getBackupUri: it empties a working directory under getFilesDir(), writes
 * a timestamped archive there and returns it, or null on failure. restoreFromUri runs on a
 * background thread and uses the same working directory: it copies the chosen archive in, checks
 * its zip comment against PackageNames.getBackupName and extracts the selected entries into the
 * app data paths. Every call empties that shared directory first, so a new backup or restore
 * deletes any archive an earlier call left there.
 */
package jp.selmelor.base.exchanger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.selmelor.base.R;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.AppStrings;
import jp.selmelor.base.db.Database;
import jp.selmelor.base.io.FileUtils;
import jp.selmelor.base.settings.PreferenceCallback;
import jp.selmelor.base.util.Base64Decoder;
import jp.selmelor.base.util.ZipUtils;

public final class BackupManager {

    /**
     * Created when the class loads, so it is bound to the looper of the thread that first loads
     * BackupManager; restoreFromUri posts its toast and restart request through it back to that
     * thread.
     */
    private static final Handler handler = new Handler();
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            Base64Decoder.decodeBase64("eXl5eS1NTS1kZC1ISC1tbS1zcw=="),
            Locale.getDefault());

    /**
     * Name pieces are decoded once. BACKUP_DIR puts the prefix between two separators so it can be
     * appended straight to getFilesDir(), and ARCHIVE_NAME is the fixed file name a restore copies
     * into.
     */
    private static final String
            SEPARATOR = Base64Decoder.decodeBase64("Lw=="),
            NAME_SEPARATOR = Base64Decoder.decodeBase64("Xw=="),
            ARCHIVE_EXTENSION = Base64Decoder.decodeBase64("LnppcA=="),

            BACKUP_PREFIX = Base64Decoder.decodeBase64("YmFja3Vw"),
            BACKUP_DIR = SEPARATOR + BACKUP_PREFIX + SEPARATOR,
            ARCHIVE_NAME = BACKUP_PREFIX + ARCHIVE_EXTENSION;

    //**** Share ****

    public static void shareBackup(Context context) {
        File zip = createBackupFile(context);

        if(zip == null) {
            Toast.makeText(context, R.string.toast_backup_error, Toast.LENGTH_LONG).show();
            return;
        }

        // getUriForFile needs a FileProvider registered under the package name as its authority,
        // with paths that cover the working directory.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), zip);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(AppStrings.BACKUP_MIME_TYPE);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // The target app is picked later inside the chooser, so read access is granted ahead of
        // time to each package that can handle this send intent, on top of the flag set on the
        // intent.
        for(ResolveInfo resolveInfo : resInfoList)
            context.grantUriPermission(
                    resolveInfo.activityInfo.packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * restoreMode 0 restores preferences, settings and database; 1 restores only preferences and
     * settings; 2 restores only the database files. Any other value leaves the extraction table
     * empty. isFile only chooses which failure message is shown.
     */
    public static void restoreFromUri(
            final Context context,
            final Uri uri,
            final int restoreMode,
            final boolean isFile,
            final PreferenceCallback callback) {

        (new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;

                File backupDir = new File(context.getFilesDir() + BACKUP_DIR);
                FileUtils.delete(backupDir);
                backupDir.mkdir();

                // The selected content is copied to this fixed name, and extraction goes ahead
                // only if copyFromUri reports success and the file exists.
                File zip = new File(context.getFilesDir() + BACKUP_DIR + ARCHIVE_NAME);

                //**** Copy/zip check ****

                if(FileUtils.copyFromUri(context, uri, zip.getPath()) && zip.exists()) {
                    // The zip comment is the identity check. Only an archive whose comment equals
                    // getBackupName, the same value createBackupFile passes to createZip, is
                    // extracted, and a null comment counts as a mismatch.
                    String backupID = ZipUtils.readZipComment(zip);
                    if(backupID != null && backupID.equals(PackageNames.getBackupName(context))) {
                        String appDataDir = PackageNames.getDataDirPath(context);

                        Map<String,String> unzipTable = new HashMap<>();

                        //**** Add entries ****

                        if(restoreMode == 0 || restoreMode == 1) {
                            // The keys are the entry names an archive may use for the preferences
                            // file, in the several naming forms PackageNames produces. All of them
                            // map to this package's own preferences file, so whichever form the
                            // archive holds lands in the same place.
                            unzipTable.put(context.getPackageName().replace(AppStrings.PACKAGE_SEGMENT, "") + AppConstants.PREFS_FILE_SUFFIX,
                                    appDataDir + AppConstants.SHARED_PREFS_PATH + context.getPackageName() + AppConstants.PREFS_FILE_SUFFIX);
                            unzipTable.put(PackageNames.getBackupNameWithSuffix(context) + AppConstants.PREFS_FILE_SUFFIX,
                                    appDataDir + AppConstants.SHARED_PREFS_PATH + context.getPackageName() + AppConstants.PREFS_FILE_SUFFIX);
                            unzipTable.put(PackageNames.getBackupNamePrefix(context) + AppConstants.PREFS_FILE_SUFFIX,
                                    appDataDir + AppConstants.SHARED_PREFS_PATH + context.getPackageName() + AppConstants.PREFS_FILE_SUFFIX);
                            unzipTable.put(PackageNames.getBackupNamePrefix(context)+
                                            AppStrings.PRO_SUFFIX + AppConstants.PREFS_FILE_SUFFIX,
                                    appDataDir + AppConstants.SHARED_PREFS_PATH + context.getPackageName() + AppConstants.PREFS_FILE_SUFFIX);
                            unzipTable.put(AppConstants.SETTINGS_ENTRY, appDataDir + AppConstants.SETTINGS_PATH);
                        }
                        if(restoreMode == 0 || restoreMode == 2) {
                            // The database and its DATABASE_SUFFIX companion are restored as a
                            // pair, matching the two database files that createBackupFile
                            // archives.
                            unzipTable.put(Database.DATABASE_NAME, appDataDir + AppConstants.DATABASE_PATH);
                            unzipTable.put(Database.DATABASE_NAME + AppConstants.DATABASE_SUFFIX,
                                    appDataDir + AppConstants.DATABASE_SUFFIX_PATH);
                        }

                        //**** Extract ****

                        if(ZipUtils.extractEntries(zip, unzipTable))
                            success = true; //Completed
                    }
                }

                //**** Clean ****

                FileUtils.delete(backupDir);

                // The cleanup has already run by now. success is copied into a final local so the
                // posted Runnable can read it, and the restart is requested only when it is true.
                final boolean restored = success;

                //Show toast
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,
                                restored ?
                                        R.string.toast_completed
                                        :
                                        isFile ?
                                                R.string.toast_restore_error_file
                                                :
                                                R.string.toast_import_error,
                                Toast.LENGTH_LONG)
                                .show();

                        //Request restart
                        if(restored)
                            callback.onRestartRequired();
                    }
                });
            }
        })).start();
    }

    public static void saveBackupToStorage(Context context) {
        File source = createBackupFile(context);
        // The archive is copied under the same name to the root of external storage. dest is null
        // only when source is null, and the short-circuit check below skips the copy in that case.
        File dest = source == null ? null : new File(Environment.getExternalStorageDirectory().getPath() +
                SEPARATOR + source.getName());

        Toast.makeText(context,
                source == null || !FileUtils.copy(source, dest) ?
                        /*Error message*/context.getString(R.string.toast_backup_error)
                        :
                        /*Path format*/context.getString(R.string.toast_backup_save, dest.getPath()),
                Toast.LENGTH_LONG).show();
    }

    public static Uri getBackupUri(Context context) {
        // Returns a content Uri for a freshly built archive, or null if zipping failed; each call
        // replaces the previous archive.
        File backupFile = createBackupFile(context);

        return backupFile == null ? null :
                FileProvider.getUriForFile(context, context.getPackageName(), backupFile);
    }

    private static File createBackupFile(Context context) {
        File backupDir = new File(context.getFilesDir() + BACKUP_DIR);
        FileUtils.delete(backupDir);
        backupDir.mkdir();

        // The name joins the prefix, the stripped package name, the device model and the timestamp
        // with NAME_SEPARATOR, then adds the archive extension.
        File zip = new File(backupDir,
                BACKUP_PREFIX + NAME_SEPARATOR +
                        context.getPackageName()
                                .replaceAll(AppStrings.PACKAGE_PREFIX, "")
                                .replaceAll(AppStrings.PACKAGE_SEGMENT, "")
                                + NAME_SEPARATOR +
                        Build.MODEL + NAME_SEPARATOR +
                        dateFormat.format(new Date()) +
                        ARCHIVE_EXTENSION);

        String appDataDir = PackageNames.getDataDirPath(context);

        //Files to be archived
        File[] files = new File[] {
                new File(appDataDir +
                        AppConstants.SHARED_PREFS_PATH +
                        context.getPackageName() +
                        AppConstants.PREFS_FILE_SUFFIX),
                new File(appDataDir + AppConstants.SETTINGS_PATH),
                new File(appDataDir + AppConstants.DATABASE_PATH),
                new File(appDataDir + AppConstants.DATABASE_SUFFIX_PATH)
        };
        List<File> sourceFiles = new ArrayList<>();
        Collections.addAll(sourceFiles, files);

        // The backup name passed to createZip is what restoreFromUri later requires as the
        // archive's zip comment; a failed createZip gives null.
        return ZipUtils.createZip(sourceFiles, zip, PackageNames.getBackupName(context)) ?
                zip : null;
    }
}
