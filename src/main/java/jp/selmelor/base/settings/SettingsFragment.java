/*
 * A preference screen base that inflates the flavor's preference XML. While the fragment is
 * resumed, it hands preference changes to the listener of the static SettingsHelper.
 */
package jp.selmelor.base.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import jp.selmelor.base.R;
import jp.selmelor.base.data.BuildFlavor;

@SuppressLint("NewApi")
public abstract class SettingsFragment extends PreferenceFragment {

    /**
     * Must be assigned before onResume, which registers its listener, and is shared by every
     * instance.
     */
    public static SettingsHelper helper;

    /**
     * Chosen by flavor when the fragment is constructed; a subclass can change it before onCreate
     * inflates it.
     */
    protected int preferencesResId = BuildFlavor.isPro() ? R.xml.propreferences : R.xml.preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Share over multi-processes
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
        addPreferencesFromResource(preferencesResId);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(helper.changeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(helper.changeListener);
    }
}
