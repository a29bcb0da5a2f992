package jp.selmelor.onoffmodule.preference;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import jp.selmelor.base.settings.BackupPrefs;
import jp.selmelor.base.settings.PreferenceCallback;
import jp.selmelor.base.settings.SettingsHelper;

/**
 * The SettingsHelper of this app: a changed setting is flagged for the next system backup.
 */
public final class PreferenceController extends SettingsHelper {

    public PreferenceController(final PreferenceActivity activity, final PreferenceCallback callback) {
        super(activity, callback);
    }

    public PreferenceController(final PreferenceFragment fragment, final PreferenceCallback callback) {
        super(fragment, callback);
    }

    @Override
    public boolean onPreferenceChanged(final Preference pref, final String key) {
        // Every change switches the prefs backup on again, and dataChanged() asks the system
        // backup service to schedule a backup of this app.
        BackupPrefs.setPrefsBackupEnabled(context, true);
        new android.app.backup.BackupManager(context).dataChanged();
        return true;
    }
}
