package jp.selmelor.onoffmodule;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.common.json.JsonUtil;
import jp.selmelor.onoffmodule.data.AllKeys;
import jp.selmelor.onoffmodule.data.ModuleSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccessibilityMonitorTest.ShadowKeyboard.class)
public class AccessibilityMonitorTest {

	/**
	 * Stands in for the keyboard: the input-method window's visible height that KeyboardMonitor reads.
	 */
	@Implements(InputMethodManager.class)
	public static class ShadowKeyboard extends ShadowInputMethodManager {
		/**
		 * Volatile because the service's polling thread reads it while the test thread writes it.
		 */
		static volatile int height;

		@Implementation
		protected int getInputMethodWindowVisibleHeight() {
			return height;
		}
	}

	private Application app;
	private SharedPreferences prefs;
	private ExtendedAccessibilityService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Static state survives between tests, so each test starts with no keyboard and the flag
		// cleared.
		ShadowKeyboard.height = 0;
		ModuleSettings.initialized = false;
	}

	static void addReceivers(String... packages) {
		for (String pkg : packages) {
			final ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			info.activityInfo.name = pkg + ".OnOffReceiver";
			// Each package gets one PLUGIN_ACTION receiver, so per-receiver broadcasts have
			// targets; the class name is made up from the package.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(ModuleSettings.PLUGIN_ACTION), info);
		}
	}

	private ServiceController<ExtendedAccessibilityService> start() {
		final ServiceController<ExtendedAccessibilityService> controller = Robolectric.buildService(ExtendedAccessibilityService.class).create();
		service = controller.get();
		return controller;
	}

	private void window(String pkg, String cls) {
		final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName(pkg);
		event.setClassName(cls);
		service.onAccessibilityEvent(event);
		// Runs the work the event posted to the main thread before the test checks broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void contentChanged() {
		final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
		event.setPackageName("com.example.mail");
		service.onAccessibilityEvent(event);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The ON and OFF broadcasts with the given cause since the last call, as "ON", "OFF" or
	 * "OFF:package" for one receiver.
	 */
	static List<String> sent(String extra) {
		final List<String> result = new ArrayList<>();
		final List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The polling timer sends from its own thread: reading and clearing under the list's lock
		// loses no broadcast sent in between.
		synchronized (intents) {
			for (Intent intent : intents) {
				if (!intent.getBooleanExtra(extra, false)) continue;
				final String state = AppConstants.ACTION_ON.equals(intent.getAction()) ? "ON" : AppConstants.ACTION_OFF.equals(intent.getAction()) ? "OFF" : intent.getAction();
				result.add(intent.getPackage() == null ? state : state + ":" + intent.getPackage());
			}
			shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		}
		return result;
	}

	@Test
	public void secureScreensSwitchTheOtherAppsOffOnceAndOnWhenLeft() throws Exception {
		// The manifest must guard the service with the bind permission and point it at its
		// configuration XML.
		final ResolveInfo config = app.getPackageManager().resolveService(new Intent("android.accessibilityservice.AccessibilityService").setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
		assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", config.serviceInfo.permission);
		assertEquals(R.xml.accessibility_service, config.serviceInfo.metaData.getInt("android.accessibilityservice"));

		prefs.edit().putBoolean(ModuleSettings.INSTALLER_MONITORING, true).putString(ModuleSettings.INSTALLER_PACKAGE, "com.example.store").commit();
		start();
		window("com.example.mail", "com.example.mail.Inbox");
		// Drains whatever the first window sent, so the loop counts only its own broadcasts.
		sent(AppConstants.EXTRA_OVERLAY);
		final String[][] screens = {
				{ "com.example.store", "com.example.store.Install" },
				{ app.getString(R.string.installer_package_name), app.getString(R.string.permission_class_name) },
				{ app.getString(R.string.vpn_package_name), "com.android.vpndialogs.ConfirmDialog" },
				{ ModuleSettings.SETTINGS_PACKAGE, android.app.AlertDialog.class.getName() },
				{ ModuleSettings.SETTINGS_PACKAGE, app.getString(R.string.class_admin) },
				{ app.getString(R.string.package_android_systemui), android.app.AlertDialog.class.getName() } };
		for (String[] screen : screens) {
			// Each window comes twice. A repeated secure screen must not send a second OFF, and a
			// repeated normal app must not send a second ON.
			window(screen[0], screen[1]);
			window(screen[0], screen[1]);
			assertEquals(screen[1], Arrays.asList("OFF"), sent(AppConstants.EXTRA_OVERLAY));
			window("com.example.mail", "com.example.mail.Inbox");
			window("com.example.mail", "com.example.mail.Inbox");
			assertEquals(screen[1], Arrays.asList("ON"), sent(AppConstants.EXTRA_OVERLAY));
		}

		// Each monitor's setting turns its case off.
		prefs.edit().putBoolean(ModuleSettings.VPN_MONITORING, false).putBoolean(ModuleSettings.INSTALLER_MONITORING, false).commit();
		window(app.getString(R.string.vpn_package_name), "com.android.vpndialogs.ConfirmDialog");
		window("com.example.store", "com.example.store.Install");
		assertEquals(new ArrayList<String>(), sent(AppConstants.EXTRA_OVERLAY));
	}

	@Test
	public void chosenAppsAsPlainSetSwitchEveryReceiverWithToasts() {
		// A plain set, not a map, means every receiver, so the broadcasts carry no package.
		prefs.edit().putString(ModuleSettings.SPECIFIED_APPS, JsonUtil.toJson(new HashSet<>(Arrays.asList("com.example.game"))))
				.putBoolean(ModuleSettings.APP_STATE, true).putBoolean(ModuleSettings.TOAST_SPECIFIED_APPS, true).commit();
		start();
		window("com.example.game", "com.example.game.Play");
		assertEquals(Arrays.asList("OFF"), sent(AppConstants.EXTRA_SPECIFIED_APP));
		assertEquals(app.getString(R.string.toast_app_off), ShadowToast.getTextOfLatestToast());
		window("com.example.mail", "com.example.mail.Inbox");
		assertEquals(Arrays.asList("ON"), sent(AppConstants.EXTRA_SPECIFIED_APP));
		assertEquals(app.getString(R.string.toast_app_on), ShadowToast.getTextOfLatestToast());

		// With the app state off there are no toasts.
		prefs.edit().putBoolean(ModuleSettings.APP_STATE, false).commit();
		final int toasts = ShadowToast.shownToastCount();
		window("com.example.game", "com.example.game.Play");
		window("com.example.mail", "com.example.mail.Inbox");
		// The switching still happens; only the toast count must not move.
		assertEquals(Arrays.asList("OFF", "ON"), sent(AppConstants.EXTRA_SPECIFIED_APP));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void chosenAppsAsMapSendOnlyTheDifference() {
		// a lists r1, b lists r1 and r2, c lists every receiver, and r3 belongs to none.
		addReceivers("jp.example.r1", "jp.example.r2", "jp.example.r3");
		final Map<String, String> map = new HashMap<>();
		map.put("com.example.a", JsonUtil.toJson(new HashSet<>(Arrays.asList("jp.example.r1"))));
		map.put("com.example.b", JsonUtil.toJson(new HashSet<>(Arrays.asList("jp.example.r1", "jp.example.r2"))));
		map.put("com.example.c", JsonUtil.toJson(new HashSet<>(Arrays.asList(AllKeys.ALL_KEY))));
		prefs.edit().putString(ModuleSettings.SPECIFIED_APPS, JsonUtil.toJson(map)).commit();
		start();

		window("com.example.a", "A");
		assertEquals(Arrays.asList("OFF:jp.example.r1"), sent(AppConstants.EXTRA_SPECIFIED_APP));
		window("com.example.b", "B");
		// Going from a to b, only r2 is newly off; r1 stays off and gets nothing.
		assertEquals(Arrays.asList("OFF:jp.example.r2"), sent(AppConstants.EXTRA_SPECIFIED_APP));
		window("com.example.a", "A");
		// Back on a, r2 comes on alone.
		assertEquals(Arrays.asList("ON:jp.example.r2"), sent(AppConstants.EXTRA_SPECIFIED_APP));
		window("com.example.c", "C");
		// A single OFF with no package covers every receiver.
		assertEquals(Arrays.asList("OFF"), sent(AppConstants.EXTRA_SPECIFIED_APP));
		// From every receiver off, only those that b does not list come back on.
		window("com.example.b", "B");
		assertEquals(Arrays.asList("ON:jp.example.r3"), sent(AppConstants.EXTRA_SPECIFIED_APP));
		window("com.example.mail", "M");
		// An app that is not chosen brings everything back with one package-less ON.
		assertEquals(Arrays.asList("ON"), sent(AppConstants.EXTRA_SPECIFIED_APP));
		window("com.example.news", "N");
		// Everything is already on, so another unchosen app sends nothing.
		assertEquals(new ArrayList<String>(), sent(AppConstants.EXTRA_SPECIFIED_APP));
	}

	@Test
	public void keyboardSwitchesOffOnceAndOnWhenItHides() throws Exception {
		prefs.edit().putBoolean(ModuleSettings.APP_STATE, true).putBoolean(ModuleSettings.TOAST_KEYBOARD, true).commit();
		start();
		window("com.example.mail", "com.example.mail.Inbox");
		// Any height above zero counts as a keyboard on screen.
		ShadowKeyboard.height = 300;
		// Two events give one OFF, because a state is sent only when it changes.
		contentChanged();
		contentChanged();
		assertEquals(Arrays.asList("OFF"), sent(AppConstants.EXTRA_KEYBOARD));
		assertEquals(app.getString(R.string.toast_app_off), ShadowToast.getTextOfLatestToast());

		// Polling on its own thread sees the keyboard gone and switches back on.
		ShadowKeyboard.height = 0;
		// Waits up to 5 seconds for the polling thread, until both the ON and the second toast
		// have appeared.
		final long end = System.currentTimeMillis() + 5000;
		final List<String> on = new ArrayList<>();
		while (System.currentTimeMillis() < end && (on.isEmpty() || ShadowToast.shownToastCount() < 2)) {
			Thread.sleep(100);
			on.addAll(sent(AppConstants.EXTRA_KEYBOARD));
			// Runs anything the polling thread posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("ON"), on);
		assertEquals(app.getString(R.string.toast_app_on), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenPinningSwitchesOffOnceAndOnOnce() {
		start();
		final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Pinning is read from ActivityManager's lock-task state.
		shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
		contentChanged();
		contentChanged();
		assertEquals(Arrays.asList("OFF"), sent(AppConstants.EXTRA_SCREEN_PINNING));
		shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
		contentChanged();
		contentChanged();
		assertEquals(Arrays.asList("ON"), sent(AppConstants.EXTRA_SCREEN_PINNING));
	}

	@Test
	public void startsReloadRegisterAndCloseALeftOverlay() {
		// Stands for the accessibility settings having been opened with the other apps released.
		// onCreate must clear the flag and send ON.
		ModuleSettings.initialized = true;
		final ServiceController<ExtendedAccessibilityService> controller = start();
		assertFalse(ModuleSettings.initialized);
		assertEquals(Arrays.asList("ON"), sent(AppConstants.EXTRA_OVERLAY));

		window("com.example.game", "com.example.game.Play");
		sent(AppConstants.EXTRA_SPECIFIED_APP);
		prefs.edit().putString(ModuleSettings.SPECIFIED_APPS, JsonUtil.toJson(new HashSet<>(Arrays.asList("com.example.game")))).commit();
		// A reload re-reads the chosen apps. The game already in front is now chosen, so OFF
		// follows without a new window event.
		controller.withIntent(new Intent().putExtra(AppConstants.EXTRA_RELOAD, true)).startCommand(0, 1);
		assertEquals(Arrays.asList("OFF"), sent(AppConstants.EXTRA_SPECIFIED_APP));

		// A start id distinct from the reload's makes this a separate command.
		controller.withIntent(new Intent().putExtra(ModuleSettings.EXTRA_REGISTER_INSTALLER, true)).startCommand(0, 2);
		// Registration is delayed: nothing is stored at once, and the foreground app is stored
		// after about a second.
		assertNull(prefs.getString(ModuleSettings.INSTALLER_PACKAGE, null));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals("com.example.game", prefs.getString(ModuleSettings.INSTALLER_PACKAGE, null));
		assertEquals(app.getString(R.string.toast_installer_registered, "com.example.game"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void assistTogglesTheAppState() {
		final List<Intent> local = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				local.add(intent);
			}
		}, new IntentFilter(ModuleSettings.APP_STATE_CHANGE));

		// The activity does its work in onCreate and finishes without showing anything.
		final AssistActivity first = Robolectric.buildActivity(AssistActivity.class).create().get();
		assertTrue(first.isFinishing());
		// The first toggle turns APP_STATE from its default false to true.
		assertTrue(prefs.getBoolean(ModuleSettings.APP_STATE, false));
		assertEquals(Arrays.asList("ON"), sent(AppConstants.EXTRA_MANUAL));
		assertEquals(app.getString(R.string.toast_app_on), ShadowToast.getTextOfLatestToast());
		// The local APP_STATE_CHANGE broadcast arrives only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, local.size());

		// With "toast_assist" off the toast is suppressed, so the count stays at the first toast.
		prefs.edit().putBoolean("toast_assist", false).commit();
		Robolectric.buildActivity(AssistActivity.class).create();
		assertFalse(prefs.getBoolean(ModuleSettings.APP_STATE, true));
		assertEquals(Arrays.asList("OFF"), sent(AppConstants.EXTRA_MANUAL));
		assertEquals(1, ShadowToast.shownToastCount());
		// The manifest must route ACTION_ASSIST to AssistActivity with the no-display theme.
		final ActivityInfo assist = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_ASSIST), 0).activityInfo;
		assertEquals(new ComponentName(app, AssistActivity.class).getClassName(), assist.name);
		assertEquals(android.R.style.Theme_NoDisplay, assist.theme);
	}
}
