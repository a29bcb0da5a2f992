package jp.selmelor.base.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import jp.selmelor.base.R;
import jp.selmelor.base.exchanger.BackupManager;
import jp.selmelor.base.settings.PreferenceCallback;

/**
 * The backup entry: offers sharing, saving, restoring and importing a backup, and hands the work
 * to BackupManager or to the screen's PreferenceCallback.
 */
public class CallbackPreference extends Preference {

    /**
     * Must be set before a click, because items 1 to 3 use it.
     */
    private PreferenceCallback callback;

    public CallbackPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(final PreferenceCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onClick() {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(R.array.backup_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The cases follow the order of R.array.backup_actions, so reordering that
                        // array changes what each item does.
                        switch (which) {
                            case 0:
                                BackupManager.shareBackup(getContext());
                                break;
                            case 1:
                                // False: the permission request is made, and its result saves.
                                if (callback.checkStoragePermission())
                                    BackupManager.saveBackupToStorage(getContext());
                                break;
                            case 2:
                                // Mode 0 restores everything.
                                callback.onRestoreFromFile(0);
                                break;
                            case 3:
                                // Passes the same mode 0 as the restore item.
                                callback.onImportFromOtherEdition(0);
                                break;
                        }
                    }
                })
                .show();
    }
}
