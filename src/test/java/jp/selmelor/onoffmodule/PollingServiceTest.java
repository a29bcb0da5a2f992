package jp.selmelor.onoffmodule;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.common.json.JsonUtil;
import jp.selmelor.onoffmodule.control.ConfigChecker;
import jp.selmelor.onoffmodule.data.AllKeys;
import jp.selmelor.onoffmodule.data.ModuleSettings;

import static jp.selmelor.onoffmodule.AccessibilityMonitorTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests of OnOffModuleService's polling: broadcasts when chosen apps come to the front and leave
 * it, the installer, screen off and on, reload and destroy.
 */
@RunWith(RobolectricTestRunner.class)
public class PollingServiceTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With a 50 ms interval, the waits in polled span many ticks.
		prefs.edit().putString(ModuleSettings.SPECIFIED_APPS_MONITORING_INTERVAL, "50").commit();
		// A non-chosen app starts in front, so the first change each test makes is into a chosen
		// app.
		front("com.example.mail");
	}

	/**
	 * Puts an installed app in front, as the running tasks report it.
	 */
	private void front(String pkg) {
		final PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/**
	 * Collects the broadcasts of the cause while the timer polls, until the count is reached and
	 * a few more ticks have passed.
	 */
	private static List<String> polled(String extra, int count) throws InterruptedException {
		final List<String> result = new ArrayList<>();
		// This gives up after 3 s with whatever arrived, so a missing broadcast fails the assert
		// instead of hanging.
		final long end = System.currentTimeMillis() + 3000;
		while (result.size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			result.addAll(sent(extra));
		}
		// 200 ms is four more ticks at 50 ms, so a repeated broadcast shows up as an extra entry.
		Thread.sleep(200);
		result.addAll(sent(extra));
		return result;
	}

	private static String set(String... values) {
		// The HashSet drops duplicate values before they become a JSON array.
		return JsonUtil.toJson(new HashSet<>(Arrays.asList(values)));
	}

	@Test
	public void pollingAppliesTheChosenAppsAndRestoresThem() throws Exception {
		AccessibilityMonitorTest.addReceivers("jp.example.r1", "jp.example.r2");
		// Map form: app to set of receivers, where ALL_KEY means every one. Moving from a to c
		// turns the rest off with "OFF". Going back to a turns on only r2, the one a leaves alone.
		final Map<String, String> map = new HashMap<>();
		map.put("com.example.a", set("jp.example.r1"));
		map.put("com.example.c", set(AllKeys.ALL_KEY));
		prefs.edit().putString(ModuleSettings.SPECIFIED_APPS, JsonUtil.toJson(map)).commit();
		// A tick with no running task leaves the timer polling.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		final ServiceController<OnOffModuleService> controller = Robolectric.buildService(OnOffModuleService.class).create();
		// A count of 0 still waits the 200 ms, so any broadcast at all fails.
		assertEquals(new ArrayList<String>(), polled(AppConstants.EXTRA_SPECIFIED_APP, 0));

		front("com.example.a");
		assertEquals(Arrays.asList("OFF:jp.example.r1"), polled(AppConstants.EXTRA_SPECIFIED_APP, 1));
		front("com.example.c");
		assertEquals(Arrays.asList("OFF"), polled(AppConstants.EXTRA_SPECIFIED_APP, 1));
		front("com.example.a");
		assertEquals(Arrays.asList("ON:jp.example.r2"), polled(AppConstants.EXTRA_SPECIFIED_APP, 1));
		front("com.example.mail");
		assertEquals(Arrays.asList("ON"), polled(AppConstants.EXTRA_SPECIFIED_APP, 1));
		controller.destroy();
	}

	@Test
	public void installerInFrontSwitchesOffOnceAndSkipsTheAppRules() throws Exception {
		final String installer = app.getString(R.string.installer_package_name);
		// The installer is also a chosen app. Only one overlay OFF comes, with no app-rule
		// broadcast.
		prefs.edit().putBoolean(ModuleSettings.INSTALLER_MONITORING, true).putString(ModuleSettings.SPECIFIED_APPS, set(installer)).commit();
		final ServiceController<OnOffModuleService> controller = Robolectric.buildService(OnOffModuleService.class).create();
		front(installer);
		assertEquals(Arrays.asList("OFF"), polled(AppConstants.EXTRA_OVERLAY, 1));
		front("com.example.mail");
		assertEquals(Arrays.asList("ON"), polled(AppConstants.EXTRA_OVERLAY, 1));

		// A registered installer takes the platform one's place.
		prefs.edit().putString(ModuleSettings.INSTALLER_PACKAGE, "com.example.store").commit();
		// Without the reload extra, the service would keep the installer package it read at
		// create.
		controller.withIntent(new Intent().putExtra(AppConstants.EXTRA_RELOAD, true)).startCommand(0, 1);
		front("com.example.store");
		assertEquals(Arrays.asList("OFF"), polled(AppConstants.EXTRA_OVERLAY, 1));
		front("com.example.mail");
		assertEquals(Arrays.asList("ON"), polled(AppConstants.EXTRA_OVERLAY, 1));
		controller.destroy();
	}

	@Test
	public void screenOffStopsScreenOnAndReloadStartOverDestroyRestores() throws Exception {
		prefs.edit().putString(ModuleSettings.SPECIFIED_APPS, set("com.example.game")).commit();
		final ServiceController<OnOffModuleService> controller = Robolectric.buildService(OnOffModuleService.class).create();

		// The receiver only starts the service with a screen-off extra. Polling stops when that
		// command is delivered.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		final Intent screenOff = shadowOf(app).getNextStartedService();
		assertTrue(screenOff.getBooleanExtra(Intent.ACTION_SCREEN_OFF, false));
		controller.withIntent(screenOff).startCommand(0, 1);
		front("com.example.game");
		// While the screen is off, the game in front sends nothing.
		assertEquals(new ArrayList<String>(), polled(AppConstants.EXTRA_SPECIFIED_APP, 0));

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		final Intent screenOn = shadowOf(app).getNextStartedService();
		assertTrue(screenOn.getBooleanExtra(Intent.ACTION_SCREEN_ON, false));
		controller.withIntent(screenOn).startCommand(0, 2);
		// The game has been in front since screen off, so the first tick after screen on turns it
		// off.
		assertEquals(Arrays.asList("OFF"), polled(AppConstants.EXTRA_SPECIFIED_APP, 1));

		// MainActivity's reload starts over with the new settings.
		prefs.edit().putString(ModuleSettings.SPECIFIED_APPS, set("com.example.other")).commit();
		controller.withIntent(new Intent(app, OnOffModuleService.class).putExtra(AppConstants.EXTRA_RELOAD, true)).startCommand(0, 3);
		// After the reload, the game is no longer chosen, so its OFF is undone.
		assertEquals(Arrays.asList("ON"), polled(AppConstants.EXTRA_SPECIFIED_APP, 1));
		front("com.example.other");
		assertEquals(Arrays.asList("OFF"), polled(AppConstants.EXTRA_SPECIFIED_APP, 1));

		controller.destroy();
		// Destroy restores ON. After that nothing polls, so a change of app sends nothing.
		assertEquals(Arrays.asList("ON"), polled(AppConstants.EXTRA_SPECIFIED_APP, 1));
		front("com.example.mail");
		assertEquals(new ArrayList<String>(), polled(AppConstants.EXTRA_SPECIFIED_APP, 0));
	}

	@Test
	public void configuredByChosenAppsOrInstallMonitoringUnlessTheIntervalIsZero() {
		// Configured means chosen apps in set or map form, or installer monitoring. "{}" counts as
		// none, and an interval of "0" turns either off.
		assertFalse(ConfigChecker.isConfigured(app));
		prefs.edit().putString(ModuleSettings.SPECIFIED_APPS, set("com.example.game")).commit();
		assertTrue(ConfigChecker.isConfigured(app));
		prefs.edit().putString(ModuleSettings.SPECIFIED_APPS, "{\"com.example.game\":\"[\\\"*\\\"]\"}").commit();
		assertTrue(ConfigChecker.isConfigured(app));
		prefs.edit().putString(ModuleSettings.SPECIFIED_APPS, "{}").commit();
		assertFalse(ConfigChecker.isConfigured(app));
		prefs.edit().putBoolean(ModuleSettings.INSTALLER_MONITORING, true).commit();
		assertTrue(ConfigChecker.isConfigured(app));
		prefs.edit().putString(ModuleSettings.SPECIFIED_APPS_MONITORING_INTERVAL, "0").commit();
		assertFalse(ConfigChecker.isConfigured(app));
	}
}
