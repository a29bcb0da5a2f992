/*
 * Hooks a settings host implements for import, restore, changes, restarts and storage permission.
 */
package jp.selmelor.base.settings;

public interface PreferenceCallback {

    void onImportFromOtherEdition(int restoreMode);

    void onRestoreFromFile(int restoreMode);

    void onSettingsChanged();

    void onRestartRequired();

    boolean checkStoragePermission();
}
