package jp.selmelor.base.settings;

/**
 * Callbacks from the settings screen to its host.
 */
public interface PreferenceCallback {

    void onSelectionChanged(int rawX);

    void onStateChanged(int state);

    void onSettingsChanged();

    /**
     * Invoked after a successful restore and when the restart preference changes.
     */
    void onRestartRequired();

    boolean isAborted();
}
