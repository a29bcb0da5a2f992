package jp.selmelor.onoffmodule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.SpannableString;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.selmelor.base.activity.LicenseActivity;
import jp.selmelor.base.activity.PermissionOverlayActivity;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.common.json.JsonUtil;
import jp.selmelor.onoffmodule.data.ModuleSettings;
import jp.selmelor.onoffmodule.dialog.PromotionDialog;
import jp.selmelor.onoffmodule.preference.PromotionState;

import static jp.selmelor.onoffmodule.AccessibilityMonitorTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsScreenTest.HeldIcons.class)
public class SettingsScreenTest {

	/**
	 * Holds the app list's background load at its first icon while a test keeps the latch closed.
	 */
	@Implements(ResolveInfo.class)
	public static class HeldIcons {
		/**
		 * Set by the test thread and read by the loader thread. null means no hold.
		 */
		static volatile CountDownLatch held;
		@RealObject
		private ResolveInfo real;

		@Implementation
		protected Drawable loadIcon(PackageManager pm) {
			try {
				if (held != null) held.await();
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the icon still loads.
				Thread.currentThread().interrupt();
			}
			// @Direct reaches the real loadIcon instead of calling this shadow again.
			return reflector(Icons.class, real).loadIcon(pm);
		}

		@ForType(ResolveInfo.class)
		interface Icons {
			@Direct
			Drawable loadIcon(PackageManager pm);
		}
	}

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private SettingsHost host() {
		return Robolectric.buildActivity(SettingsHost.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog open(SettingsHost host, String key) {
		final DialogPreference preference = (DialogPreference) host.fragment.findPreference(key);
		preference.performClick(host.fragment.getPreferenceScreen());
		idle();
		// The dialog exists only after the click has been idled through.
		return (AlertDialog) preference.getDialog();
	}

	private static void launcherApp(String pkg, CharSequence label) {
		final ResolveInfo info = new ResolveInfo();
		// The label is any CharSequence. "Bravo" comes as a SpannableString, and label() finds it
		// by String equality, so the list must hold it as text.
		info.nonLocalizedLabel = label;
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
	}

	@Test
	public void screenShowsTheSettingsAndInstallerMonitoringEnablesItsRegistration() {
		final SettingsHost host = host();
		assertTrue(((CheckBoxPreference) host.fragment.findPreference("toast_assist")).isChecked());
		assertFalse(((CheckBoxPreference) host.fragment.findPreference(ModuleSettings.TOAST_KEYBOARD)).isChecked());
		assertTrue(((CheckBoxPreference) host.fragment.findPreference(ModuleSettings.CAPTURE_MONITORING)).isChecked());
		// The summary follows the interval in milliseconds: the default reads "1 second", and
		// "3000" reads "3 seconds".
		assertEquals("1 second", host.fragment.findPreference(ModuleSettings.SPECIFIED_APPS_MONITORING_INTERVAL).getSummary());
		final PreferenceScreen screen = host.fragment.getPreferenceScreen();
		assertEquals(LicenseActivity.class.getName(), screen.getPreference(screen.getPreferenceCount() - 1).getIntent().getComponent().getClassName());

		final Preference registration = host.fragment.findPreference(ModuleSettings.INSTALLER_PACKAGE);
		// Registration stays disabled until installer monitoring is checked.
		assertFalse(registration.isEnabled());
		((CheckBoxPreference) host.fragment.findPreference(ModuleSettings.INSTALLER_MONITORING)).setChecked(true);
		assertTrue(registration.isEnabled());
		((ListPreference) host.fragment.findPreference(ModuleSettings.SPECIFIED_APPS_MONITORING_INTERVAL)).setValue("3000");
		assertEquals("3 seconds", host.fragment.findPreference(ModuleSettings.SPECIFIED_APPS_MONITORING_INTERVAL).getSummary());
	}

	@Test
	public void aChangeReloadsTheEnabledAccessibilityService() {
		final SettingsHost host = host();
		((CheckBoxPreference) host.fragment.findPreference(ModuleSettings.TOAST_KEYBOARD)).setChecked(true);
		// There is no reload while this app's accessibility service is not enabled.
		assertNull(shadowOf(app).getNextStartedService());

		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.example.reader/.Reader:jp.selmelor.onoffmodule/.ExtendedAccessibilityService");
		((CheckBoxPreference) host.fragment.findPreference(ModuleSettings.TOAST_KEYBOARD)).setChecked(false);
		final Intent reload = shadowOf(app).getNextStartedService();
		assertEquals(ExtendedAccessibilityService.class.getName(), reload.getComponent().getClassName());
		assertTrue(reload.getBooleanExtra(AppConstants.EXTRA_RELOAD, false));
	}

	@Test
	public void theOtherThemeRelaunchesTheScreenAndTheNextScreenUsesIt() {
		final SettingsHost host = host();
		// Taking what was already sent first leaves the next call with only this change's
		// broadcasts.
		sent(AppConstants.EXTRA_MANUAL);
		((ListPreference) host.fragment.findPreference(AppConstants.KEY_RESTART_PREFERENCE)).setValue("false");
		assertEquals(Arrays.asList("ON"), sent(AppConstants.EXTRA_MANUAL));
		assertTrue(host.main.isFinishing());
		// The relaunch starts the same intent MainActivity was started with.
		assertEquals(host.main.getIntent(), shadowOf(host.main).getNextStartedActivity());

		final LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
		assertEquals(android.R.style.Theme_Holo_Light, license.getThemeResId());
		final WebView web = (WebView) license.findViewById(R.id.licenseWebView);
		assertTrue(shadowOf(web).getLastLoadedUrl().length() > 0);
	}

	/**
	 * Returns -1 when no row has that label.
	 */
	private static int label(ListView list, String label) {
		for (int i = 0; i < list.getCount(); i++)
			if (label.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("app_name")))
				return i;
		return -1;
	}

	@Test
	public void appListsKeepChecksPerFilterAndStoreThem() throws Exception {
		launcherApp("com.example.a", "Alpha");
		launcherApp("com.example.b", new SpannableString("Bravo"));
		AccessibilityMonitorTest.addReceivers("jp.example.r1");
		final SettingsHost host = host();
		AlertDialog dialog = open(host, ModuleSettings.SPECIFIED_APPS);
		ListView list = (ListView) dialog.findViewById(android.R.id.list);
		// The apps load on their own thread; this app is a launcher app too.
		for (int i = 0; i < 100 && list.getCount() < 3; i++) {
			Thread.sleep(20);
			idle();
		}
		// Three rows: Alpha, Bravo and this app.
		assertEquals(3, list.getCount());
		final int a = label(list, "Alpha"), b = label(list, "Bravo");

		list.setItemChecked(a, true);
		final Spinner filters = (Spinner) dialog.findViewById(android.R.id.custom);
		// One filter is 'All' and the other is for the single receiver.
		assertEquals(2, filters.getCount());
		filters.setSelection(1);
		idle();
		// Under another filter the rows checked under 'All' stay checked and are disabled.
		assertTrue(list.isItemChecked(a));
		assertFalse(list.getAdapter().getView(a, null, list).isEnabled());
		assertTrue(list.getAdapter().getView(b, null, list).isEnabled());
		list.setItemChecked(b, true);
		filters.setSelection(0);
		idle();
		// A row checked under the receiver filter does not show as checked under 'All'.
		assertFalse(list.isItemChecked(b));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		final Map<String, String> expected = new HashMap<>();
		// A check under 'All' is stored as "*", and a check under a receiver filter as that
		// receiver.
		expected.put("com.example.a", "[\"*\"]");
		expected.put("com.example.b", "[\"jp.example.r1\"]");
		assertEquals(expected, JsonUtil.fromJson(prefs.getString(ModuleSettings.SPECIFIED_APPS, null), HashMap.class));

		dialog = open(host, ModuleSettings.SPECIFIED_APPS);
		list = (ListView) dialog.findViewById(android.R.id.list);
		assertTrue(list.isItemChecked(a));
		assertFalse(list.isItemChecked(b));
		((Spinner) dialog.findViewById(android.R.id.custom)).setSelection(1);
		idle();
		assertTrue(list.isItemChecked(b));
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// The neutral button clears every choice.
		assertEquals("{}", prefs.getString(ModuleSettings.SPECIFIED_APPS, null));
	}

	@Test
	public void okWhileTheAppsLoadKeepsTheStoredChoices() throws Exception {
		// With the latch closed, the loader blocks at its first icon, so no apps arrive before OK.
		HeldIcons.held = new CountDownLatch(1);
		try {
			launcherApp("com.example.a", "Alpha");
			AccessibilityMonitorTest.addReceivers("jp.example.r1");
			final Map<String, String> stored = new HashMap<>();
			stored.put("com.example.a", "[\"jp.example.r1\"]");
			prefs.edit().putString(ModuleSettings.SPECIFIED_APPS, JsonUtil.toJson(stored)).commit();
			final SettingsHost host = host();
			// OK before the apps load must leave the stored choices as they were, not store an
			// empty list.
			open(host, ModuleSettings.SPECIFIED_APPS).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(stored, JsonUtil.fromJson(prefs.getString(ModuleSettings.SPECIFIED_APPS, null), HashMap.class));

			// A filter chosen before the apps arrive is the one whose checks they restore.
			final AlertDialog dialog = open(host, ModuleSettings.SPECIFIED_APPS);
			((Spinner) dialog.findViewById(android.R.id.custom)).setSelection(1);
			idle();
			HeldIcons.held.countDown();
			final ListView list = (ListView) dialog.findViewById(android.R.id.list);
			for (int i = 0; i < 100 && list.getCount() < 2; i++) {
				Thread.sleep(20);
				idle();
			}
			assertTrue(list.isItemChecked(label(list, "Alpha")));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(stored, JsonUtil.fromJson(prefs.getString(ModuleSettings.SPECIFIED_APPS, null), HashMap.class));
		} finally {
			// countDown in finally frees a loader still blocked. null stops later tests from
			// waiting.
			HeldIcons.held.countDown();
			HeldIcons.held = null;
		}
	}

	@Test
	public void installerRegistrationPostsANotificationWhoseTapRegisters() throws Exception {
		final SettingsHost host = host();
		((CheckBoxPreference) host.fragment.findPreference(ModuleSettings.INSTALLER_MONITORING)).setChecked(true);
		prefs.edit().putString(ModuleSettings.INSTALLER_PACKAGE, "com.example.store").commit();
		AlertDialog dialog = open(host, ModuleSettings.INSTALLER_PACKAGE);
		assertEquals(app.getString(R.string.pref_installer_registration_dialog, "com.example.store"), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The registration notification is the one posted with id 0.
		final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		notification.contentIntent.send();
		idle();
		final Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ExtendedAccessibilityService.class.getName(), start.getComponent().getClassName());
		assertTrue(start.getBooleanExtra(ModuleSettings.EXTRA_REGISTER_INSTALLER, false));

		open(host, ModuleSettings.INSTALLER_PACKAGE).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// The neutral button resets the package to the platform installer's name.
		assertEquals(app.getString(R.string.installer_package_name), prefs.getString(ModuleSettings.INSTALLER_PACKAGE, null));
	}

	@Test
	public void theAppStateCheckboxFollowsTheAssistToggle() {
		final SettingsHost host = host();
		Robolectric.buildActivity(AssistActivity.class).create();
		// Creating AssistActivity flips the app state. The broadcast brings the checkbox in line.
		host.main.preferenceSyncReceiver.onReceive(app, new Intent(ModuleSettings.APP_STATE_CHANGE));
		assertTrue(((CheckBoxPreference) host.fragment.findPreference(ModuleSettings.APP_STATE)).isChecked());
	}

	@Test
	public void accessibilitySettingsReleaseTheAppsUntilTheSystemDialogsClose() {
		final SettingsHost host = host();
		sent(AppConstants.EXTRA_OVERLAY);
		assertTrue(host.main.onOptionsItemSelected(new RoboMenuItem(R.id.action_notification_access)));
		assertTrue(ModuleSettings.initialized);
		assertEquals(Arrays.asList("OFF"), sent(AppConstants.EXTRA_OVERLAY));
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertEquals(app.getString(R.string.toast_release_app), ShadowToast.getTextOfLatestToast());

		// The release holds until both close broadcasts have come.
		host.main.closeDialogReceiver.onReceive(app, new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		host.main.closeDialogReceiver.onReceive(app, new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		assertFalse(ModuleSettings.initialized);
		assertEquals(Arrays.asList("ON"), sent(AppConstants.EXTRA_OVERLAY));
	}

	@Test
	public void promotionShowsOnceAndItsLinkOpensTheStore() {
		assertFalse(PromotionState.isPromotionShown());
		PromotionState.markPromotionShown();
		assertTrue(PromotionState.isPromotionShown());

		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Only intents with a resolving activity start. With a market handler also listed, the
		// link opens the market address instead of the web one.
		shadowOf(app).checkActivities(true);
		final ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.example.browser";
		store.activityInfo.name = "Browser";
		final Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.selmelor.supporttool"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, store);
		PromotionDialog.showPromotion(activity);
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.promotion_title), shadowOf(dialog).getTitle());
		dialog.findViewById(R.id.link).performClick();
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

		final Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.selmelor.supporttool"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
		dialog.findViewById(R.id.link).performClick();
		assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

		assertEquals(app.getString(R.string.dialog_button_close), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// The dialog has a close button only.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void overlayPermissionStartsTheServiceOnlyWhenGranted() {
		// The settings screen returns RESULT_CANCELED either way. Only canDrawOverlays decides
		// whether the service starts.
		for (boolean granted : new boolean[] { false, true }) {
			final PermissionOverlayActivity activity = Robolectric.buildActivity(PermissionOverlayActivity.class).create().get();
			final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
			assertEquals("package:" + app.getPackageName(), settings.getDataString());
			ShadowSettings.setCanDrawOverlays(granted);
			shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
			assertTrue(activity.isFinishing());
			final Intent service = shadowOf(app).getNextStartedService();
			assertEquals(granted, service != null && OnOffModuleService.class.getName().equals(service.getComponent().getClassName()));
		}
	}
}
