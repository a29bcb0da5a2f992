package jp.selmelor.onoffmodule;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.Robolectric;

import jp.selmelor.base.helper.ThemeResolver;
import jp.selmelor.base.settings.PreferenceCallback;
import jp.selmelor.base.settings.SettingsReader;
import jp.selmelor.onoffmodule.preference.OnOffPreferenceFragment;

/**
 * The host behind MainActivity's signature check: shows OnOffPreferenceFragment and hands each
 * PreferenceCallback call on to a MainActivity that is attached but not created.
 */
public class SettingsHost extends Activity implements PreferenceCallback {

	/**
	 * Built at field initialization, so every callback below has a target before onCreate.
	 */
	public final MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
	public OnOffPreferenceFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate for the window to use it.
		setTheme(ThemeResolver.getThemeId(SettingsReader.isFlagEnabled(this)));
		super.onCreate(savedInstanceState);
		fragment = new OnOffPreferenceFragment();
		// commitNow attaches the fragment before setup() returns, so tests can find preferences at
		// once.
		getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
	}

	@Override
	public void onImportFromOtherEdition(int value) {
		main.onImportFromOtherEdition(value);
	}

	@Override
	public void onRestoreFromFile(int value) {
		main.onRestoreFromFile(value);
	}

	@Override
	public void onSettingsChanged() {
		main.onSettingsChanged();
	}

	@Override
	public void onRestartRequired() {
		main.onRestartRequired();
	}

	@Override
	public boolean checkStoragePermission() {
		return main.checkStoragePermission();
	}
}
