package jp.selmelor.onoffmodule;

import android.content.Intent;
import android.content.pm.Signature;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: MainActivity as the home screen opens it, then the settings screen behind its
 * signature check. Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/**
	 * This prints rather than asserts, so it passes whether or not the check stops MainActivity.
	 */
	@Test
	public void start() {
		final Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Robolectric reports null where a device lists the certificates; this build has none of
		// the publisher's.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[0];
		// The check ends the process with System.exit; the launcher stops that call instead.
		final SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("System.exit(" + status + ")");
			}

			// Every other permission is allowed, so only exit is refused.
			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			Robolectric.buildActivity(MainActivity.class, home).setup();
			System.out.println("MainActivity passed its signature check");
		} catch (RuntimeException e) {
			System.out.println("MainActivity stopped at its signature check (" + e.getMessage() + "): this build is not signed by the publisher.");
		} finally {
			// The previous manager is put back in finally, so later tests never run under this
			// one.
			System.setSecurityManager(previous);
		}

		System.out.println("Behind the check, the settings screen:");
		final SettingsHost host = Robolectric.buildActivity(SettingsHost.class).setup().get();
		print(host.fragment.getPreferenceScreen());
	}

	/**
	 * Walks nested groups in order. Indentation stays the same at every depth.
	 */
	private static void print(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			final Preference preference = group.getPreference(i);
			System.out.println("  " + preference.getTitle() + (preference.getSummary() == null ? "" : " - " + preference.getSummary()));
			if (preference instanceof PreferenceGroup)
				print((PreferenceGroup) preference);
		}
	}
}
