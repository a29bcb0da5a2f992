/*
 * An Android backup agent that sends the app's shared preferences and database files through the
 * framework's helpers, each kind only when its flag in BackupPrefs is set. onCreate registers the
 * helpers by reading those flags. onBackup runs the helpers, stamps a time for each flag still
 * set, then clears both flags. onRestore runs the helpers under the same lock.
 */
package jp.selmelor.base.exchanger;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.db.Database;
import jp.selmelor.base.log.Logger;
import jp.selmelor.base.settings.BackupPrefs;
import jp.selmelor.base.util.Base64Decoder;

public class FileBackupAgent extends BackupAgentHelper {

    /**
     * A zero-length array used only as a monitor. It is package-visible, so other classes in this
     * package can hold it to stay out of a running backup or restore.
     */
    static final Object [] lock = new Object[0];

    /**
     * Each key labels a helper's data in the backup set; on restore, that data goes to the helper
     * registered under the same key.
     */
    static final String
            prefsKey = Base64Decoder.decodeBase64("cHJlZnM="),
            databaseKey = Base64Decoder.decodeBase64("ZGF0YWJhc2U=");

    @Override
    public File getFilesDir() {
        // FileBackupHelper resolves file names against getFilesDir(), so returning the database
        // directory lets the database helper find both database files.
        return getDatabasePath(Database.DATABASE_NAME).getParentFile();
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {

        Logger.log("BackupState:" + oldState + "," + newState);

        // The helpers run under the lock so they do not overlap a restore. They run first, so a
        // pass that throws leaves the flags set for the next one.
        synchronized(lock) {
            super.onBackup(oldState, data, newState);
        }

        if(BackupPrefs.isPrefsBackupEnabled(this))
            BackupPrefs.setPrefsBackupTime(this, System.currentTimeMillis());

        if(BackupPrefs.isDatabaseBackupEnabled(this))
            BackupPrefs.setDatabaseBackupTime(this, System.currentTimeMillis());

        // Both flags are cleared after every pass, so the next agent created registers no helpers
        // until something sets the flags again. The times above are stamped before the flags are
        // cleared.
        BackupPrefs.setPrefsBackupEnabled(this, false);
        BackupPrefs.setDatabaseBackupEnabled(this, false);
    }

    @Override
    public void onCreate() {

        Logger.log("onCreate");

        // An unwritten flag reads as true, so a first run backs up both kinds.
        if(BackupPrefs.isPrefsBackupEnabled(this)) {
            Logger.log("Pref backup");
            SharedPreferencesBackupHelper pref = new SharedPreferencesBackupHelper(
                this,
                getPackageName() + Base64Decoder.decodeBase64("X3ByZWZlcmVuY2Vz"),
                BackupPrefs.prefsName);
            addHelper(prefsKey, pref);
        }

        if(BackupPrefs.isDatabaseBackupEnabled(this)) {
            Logger.log("DB backup");
            FileBackupHelper db = new FileBackupHelper(this, Database.DATABASE_NAME,
                    Database.DATABASE_NAME + AppConstants.DATABASE_SUFFIX);
            addHelper(databaseKey, db);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {

        Logger.log("RestoreState:" + appVersionCode + "," + newState);

        synchronized(lock) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
