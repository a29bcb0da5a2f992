package jp.selmelor.onoffmodule.preference;

import android.os.Bundle;

import jp.selmelor.base.settings.PreferenceCallback;
import jp.selmelor.base.settings.SettingsFragment;

/**
 * This app's settings screen; its activity takes the callbacks.
 */
public class OnOffPreferenceFragment extends SettingsFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement PreferenceCallback, or this cast throws
        // ClassCastException during onCreate.
        helper = new PreferenceController(this, (PreferenceCallback) getActivity());
    }
}
