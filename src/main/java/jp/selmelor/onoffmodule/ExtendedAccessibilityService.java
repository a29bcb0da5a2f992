/*
 * Watches foreground windows through accessibility events and broadcasts ACTION_ON or ACTION_OFF
 * to the module's receivers, each tagged with an extra naming its cause. Window-state events
 * update the remembered package and class, and handleWindowEvent checks whether a guarded
 * installer, permission, VPN or settings dialog is in front. Only on a package change, and only
 * when no guarded window is in front, does updateTargetState apply the per-app rules that
 * loadPackageSettings built. Other event types drive the keyboard check and the screen-pinning
 * check. The keyboard check hands off to a polling Timer and back to the main thread. The static
 * rule tables are rebuilt on creation and on a reload start command.
 */
package jp.selmelor.onoffmodule;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.monitor.KeyboardMonitor;
import jp.selmelor.base.util.Base64Decoder;
import jp.selmelor.common.json.JsonUtil;
import jp.selmelor.onoffmodule.data.AllKeys;
import jp.selmelor.onoffmodule.data.ModuleSettings;

public class ExtendedAccessibilityService extends AccessibilityService {

	/**
	 * Built with the no-argument constructor when the class loads, so it posts to that thread's
	 * Looper. The Timer task uses it to get back to that thread.
	 */
	static final Handler mainHandler = new Handler();

	/**
	 * Non-null while a keyboard-closing poll is scheduled. onKeyboardShown creates it only when it
	 * is null, and the poll task or onDestroy cancels it and clears it.
	 */
	static Timer pollTimer;
	/**
	 * Maps a foreground package to the receiver packages to switch off while that package is in
	 * front. A set holding AllKeys.ALL_KEY means everything is switched off with one untargeted
	 * broadcast.
	 */
	private static final Map<String, HashSet<String>> packageTargets = new HashMap<>();
	/**
	 * Receiver packages currently switched off one at a time by a partial rule. Emptied on a
	 * global off and on leaving a target app.
	 */
	private static final HashSet<String> affectedPackages = new HashSet<>();
	/**
	 * Packages that have a receiver for PLUGIN_ACTION. When a global off is followed by a partial
	 * rule, these are turned back on one at a time.
	 */
	private static final List<String> receiverPackages = new ArrayList<>();
	/**
	 * A window event whose package contains this substring and whose class is ViewGroup does not
	 * replace currentPackage.
	 */
	private static final String ignoredPackagePart = Base64Decoder.decodeBase64("anAuc2ZhcHBz");

	/**
	 * The last seen window package and class. The class keeps its old value when an event carries
	 * none.
	 */
	private String currentPackage, currentClassName;
	boolean keyboardShown = false;
	/**
	 * True while the foreground package has a rule in packageTargets and that rule has been
	 * applied. The keyboard, pinning and leave toasts all test it.
	 */
	boolean targetShown = false;

	/**
	 * True while a guarded window is in front, which means ACTION_OFF with the overlay extra was
	 * the last overlay broadcast. Because it starts true, the first non-guarded evaluation sends
	 * ACTION_ON.
	 */
	boolean overlayOn = true;

	/**
	 * Lets screen pinning broadcast only on transitions, not on every event.
	 */
	private boolean lockTaskActive = false;

	/**
	 * Set when the current rule switched everything off, so the next partial rule knows to turn
	 * the unlisted receivers back on one at a time.
	 */
	private boolean wasTurnedOff = false;

	/**
	 * Targets a single package, so only that receiver switches back on. It carries the same
	 * specified-app extra as the per-app rule broadcasts.
	 */
	private void notifyPackage(final String packageName) {
		final Intent broadcast = new Intent(AppConstants.ACTION_ON);
		broadcast.putExtra(AppConstants.EXTRA_SPECIFIED_APP, true);
		broadcast.setPackage(packageName);
		sendBroadcast(broadcast);
	}

	/**
	 * Returns true when the current window needs the overlay switched on, so the caller skips
	 * updateTargetState. Branch order matters: the package checks run before the null check, so a
	 * null event can still switch the overlay on.
	 */
	private boolean handleWindowEvent(AccessibilityEvent event) {
		// インストーラへのフォーカスを監視する設定になっている？
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ModuleSettings.INSTALLER_MONITORING, false) && PreferenceManager.getDefaultSharedPreferences(this).getString(ModuleSettings.INSTALLER_PACKAGE, getString(R.string.installer_package_name)).equals(currentPackage) && !getString(R.string.permission_class_name).equals(currentClassName))
			setOverlayOn();
		// アプリのインストール時にフォーカスを受ける状態である
		else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ModuleSettings.PERMISSION_MONITORING, true) && getString(R.string.installer_package_name).equals(currentPackage) && getString(R.string.permission_class_name).equals(currentClassName))
			setOverlayOn();
			// VPN 許可アプリにフォーカスがある
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ModuleSettings.VPN_MONITORING, true) && getString(R.string.vpn_package_name).equals(currentPackage))
			setOverlayOn();
			// イベントがない
		else if (event == null) {
			// A null event only comes from a reload; it switches the overlay off.
			setOverlayOff();
			return false;
		}
			// アクセシビリティの ON OFF を変更するアラート
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ModuleSettings.ACCESSIBILITY_MONITORING, true) && event.getPackageName().toString().equals(ModuleSettings.SETTINGS_PACKAGE) && event.getClassName() != null && event.getClassName().toString().equals(AlertDialog.class.getName()))
			setOverlayOn();
			// デバイス管理者 ON OFF を変更するアラート
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ModuleSettings.ADMIN_MONITORING, true) && event.getPackageName().toString().equals(ModuleSettings.SETTINGS_PACKAGE) && event.getClassName() != null && event.getClassName().toString().equals(getString(R.string.class_admin)))
			setOverlayOn();
			// スクリーンショット許可アラート
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ModuleSettings.CAPTURE_MONITORING, true) && event.getPackageName().toString().equals(getString(R.string.package_android_systemui)) && event.getClassName() != null && event.getClassName().toString().equals(AlertDialog.class.getName()))
			setOverlayOn();
			// 何も満たさない
		else {
			// Nothing guarded is in front, so the overlay state is released and the caller goes on
			// to apply the per-app rules.
			setOverlayOff();
			return false;
		}
		// Reached only after one of the setOverlayOn branches.
		return true;
	}

	/**
	 * Refreshes keyboard state whenever the screen turns on. Registered in onCreate and removed in
	 * onDestroy.
	 */
	private final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			KeyboardMonitor.update();
		}
	};

	private void loadReceiverPackages() {
		// Cleared first so a reload drops plugins that are gone. Each matching receiver adds its
		// package, so a package with two receivers appears twice.
		receiverPackages.clear();
		final List<ResolveInfo> receivers = getPackageManager().queryBroadcastReceivers(new Intent(ModuleSettings.PLUGIN_ACTION), 0);
		for (final ResolveInfo resolveInfo : receivers)
			receiverPackages.add(resolveInfo.activityInfo.packageName);
	}

	private void loadPackageSettings() {
		packageTargets.clear();

		// The stored JSON is first read as a set of package names, and each name gets the ALL_KEY
		// rule. If that gives null or an empty set, the JSON is read again as a map from package
		// name to the JSON text of a set of receiver packages. For example, a set holding a gives
		// a→{ALL_KEY}, while a map from a to a JSON set holding p gives a→{p}.
		final String packagesPref = PreferenceManager.getDefaultSharedPreferences(this).getString(ModuleSettings.SPECIFIED_APPS, null);
		// With no stored rules the map stays empty, so every app is treated as untargeted.
		if (packagesPref == null) return;

		final HashSet<String> applist = (HashSet<String>) JsonUtil.fromJson(packagesPref, HashSet.class);
		if (applist != null && applist.size() > 0) {
			for (final String packageName : applist) {
				final HashSet<String> targets = new HashSet<>();
				targets.add(AllKeys.ALL_KEY);
				packageTargets.put(packageName, targets);
			}
		} else {
			final Map<String, String> appTargets = (Map<String, String>) JsonUtil.fromJson(packagesPref, HashMap.class);
			if (appTargets == null || appTargets.size() == 0) return;

			for (final Map.Entry<String, String> entry : appTargets.entrySet())
				packageTargets.put(entry.getKey(), (HashSet<String>) JsonUtil.fromJson(entry.getValue(), HashSet.class));
		}
	}

	/**
	 * Compares the rule for currentPackage with what the previous call left in targetShown,
	 * wasTurnedOff and affectedPackages, and sends only the broadcasts needed for the difference.
	 */
	private void updateTargetState() {
		if (packageTargets.containsKey(currentPackage)) {
			if (packageTargets.get(currentPackage).contains(AllKeys.ALL_KEY)) {
				// Already globally off from an earlier all-keys app, so nothing needs to be sent
				// again.
				if (targetShown && affectedPackages.size() == 0) return;

				wasTurnedOff = true;
				affectedPackages.clear();
				// 全ての状態を取得する場合はすべて無効にする
				Intent broadcast = new Intent(AppConstants.ACTION_OFF);
				broadcast.putExtra(AppConstants.EXTRA_SPECIFIED_APP, true);
				sendBroadcast(broadcast);
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ModuleSettings.APP_STATE, false) && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ModuleSettings.TOAST_SPECIFIED_APPS, false))
					Toast.makeText(this, R.string.toast_app_off, Toast.LENGTH_SHORT).show();
			} else if (wasTurnedOff) {
				// Coming from a global off. Receivers this rule lists are recorded as off and stay
				// off, and all other receivers are switched on one at a time. A listed package
				// with no receiver is not recorded.
				wasTurnedOff = false;

				// これまでは全てオフにしていたため全てオンにする
				boolean someTurnedOn = false;
				for (final String receiverPackage : receiverPackages) {
					if (packageTargets.get(currentPackage).contains(receiverPackage))
						affectedPackages.add(receiverPackage);
					else {
						notifyPackage(receiverPackage);
						someTurnedOn = true;
					}
				}
				// トーストを表示する
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ModuleSettings.APP_STATE, false) && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ModuleSettings.TOAST_SPECIFIED_APPS, false) && someTurnedOn)
					Toast.makeText(this, R.string.toast_some_app_on, Toast.LENGTH_SHORT).show();
			} else {
				// A partial rule following a partial rule or an untargeted app. Example: affected
				// {p1,p2} and rule {p2,p3} turn p1 on and drop it, then turn p3 off and add it.
				// That leaves {p2,p3} and shows the combined toast. Coming from an untargeted app,
				// affected is empty, so every listed package is switched off.
				final List<String> packagesToRemove = new ArrayList<>();
				for (final String affected : affectedPackages)
					// 現在のアプリにターゲットになっているアプリが新しく追加された場合は影響があったとみなさない
					if (!packageTargets.get(currentPackage).contains(affected)) {
						notifyPackage(affected);
						packagesToRemove.add(affected);
					}
				// After the removal check, every affected package is one the rule lists. Matching
				// counts therefore mean every listed package is already off.
				if (packagesToRemove.size() == 0 && affectedPackages.size() == packageTargets.get(currentPackage).size())
					// 影響をあたえなかったパッケージもなく
					// 影響を与えているパッケージの数も変わらないためトーストを表示しない
					return;
				for (final String packageName : packagesToRemove)
					// リストから削除
					affectedPackages.remove(packageName);

				// ターゲットなっているパッケージの数が増えた場合に備えて
				for (final String targetPackage : packageTargets.get(currentPackage))
					if (!affectedPackages.contains(targetPackage)) {
						final Intent broadcast = new Intent(AppConstants.ACTION_OFF);
						broadcast.putExtra(AppConstants.EXTRA_SPECIFIED_APP, true);
						broadcast.setPackage(targetPackage);
						sendBroadcast(broadcast);
						affectedPackages.add(targetPackage);
					}
				// トーストを表示する
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ModuleSettings.APP_STATE, false) && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ModuleSettings.TOAST_SPECIFIED_APPS, false)) {
					// The plain some-off toast appears only when nothing was released. Otherwise
					// the combined off-and-on toast is shown.
					if (packagesToRemove.size() == 0 && affectedPackages.size() > 0)
						Toast.makeText(this, R.string.toast_some_app_off, Toast.LENGTH_SHORT).show();
					else
						// 通知を出す場合
						Toast.makeText(this, getString(R.string.toast_some_app_off) + "\n" + getString(R.string.toast_some_app_on), Toast.LENGTH_SHORT).show();
				}

			}
			// Reached by every applied rule except the unchanged cases that returned early.
			targetShown = true;
		} else {
			// Leaving target apps clears the global-off memory, so a later partial rule takes the
			// one-at-a-time path.
			wasTurnedOff = false;

			// Already released, so moving between untargeted apps sends nothing.
			if (!targetShown) return;
			targetShown = false;
			final Intent broadcast = new Intent(AppConstants.ACTION_ON);
			broadcast.putExtra(AppConstants.EXTRA_SPECIFIED_APP, true);
			// One untargeted ON reaches every receiver and releases both a global off and any
			// individual offs. That is why affectedPackages is simply cleared afterwards.
			sendBroadcast(broadcast);
			// トーストを表示する
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ModuleSettings.APP_STATE, false) && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ModuleSettings.TOAST_SPECIFIED_APPS, false))
				if (affectedPackages.size() > 0)
					Toast.makeText(this, R.string.toast_some_app_on, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(this, R.string.toast_app_on, Toast.LENGTH_SHORT).show();
			affectedPackages.clear();
		}
	}

	@SuppressLint("NewApi")
	final void checkKeyboard() {
		// keyboardShown stays true while the keyboard is up, so repeat events do nothing until
		// onKeyboardHidden clears it.
		if (keyboardShown) return;

		// Checked on the main thread. If the keyboard is not showing yet, it is checked once more
		// 150 ms later; if it is still hidden then, detection waits for the next event.
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				if (KeyboardMonitor.isShowing())
					onKeyboardShown();
				else
					mainHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
							if (KeyboardMonitor.isShowing())
								onKeyboardShown();
						}
					}, 150L);
			}
		});
	}

	private void onKeyboardShown() {
		if (keyboardShown) return;
		keyboardShown = true;
		final Intent turnOff = new Intent(AppConstants.ACTION_OFF);
		turnOff.putExtra(AppConstants.EXTRA_KEYBOARD, true);
		sendBroadcast(turnOff);
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
			// Toasts only when nothing else is holding the app off: the app is enabled, no target
			// rule applies and no guarded window is in front. The pinning toasts below use the
			// same test.
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ModuleSettings.APP_STATE, false) && !targetShown && !overlayOn && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ModuleSettings.TOAST_KEYBOARD, false))
			// 何もターゲットになっていないときは「オフになる」通知
				Toast.makeText(getApplicationContext(), R.string.toast_app_off, Toast.LENGTH_SHORT).show();
			}
		});
		// Only one poll runs at a time. It checks every 500 ms, starting 500 ms after it is
		// scheduled.
		if (pollTimer == null) {
			pollTimer = new Timer();
			// キーボードが閉じるまで定期的に確認する
			pollTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					// The null check covers a timer that was already cleared, for example by
					// onDestroy.
					if (KeyboardMonitor.isShowing() || pollTimer == null)
						return;

					// Runs on the Timer thread; onKeyboardHidden is handed to the main thread, where
					// keyboardShown and pollTimer are read.
					pollTimer.cancel();
					pollTimer = null;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							onKeyboardHidden();
						}
					});
				}
			}, 500L, 500L);
		}
	}

	private void onKeyboardHidden() {
		if (!keyboardShown) return;
		keyboardShown = false;
		final Intent turnOn = new Intent(AppConstants.ACTION_ON);
		turnOn.putExtra(AppConstants.EXTRA_KEYBOARD, true);
		sendBroadcast(turnOn);

		mainHandler.post(new Runnable(){
			@Override
			public void run() {
			if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ModuleSettings.APP_STATE, false) && !targetShown && !overlayOn && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ModuleSettings.TOAST_KEYBOARD, false))
			// 「オンになる」通知
				Toast.makeText(getApplicationContext(), R.string.toast_app_on, Toast.LENGTH_SHORT).show();
			}
		});
		// Rechecks after one second, so a keyboard that reopened with no new event is still
		// detected once keyboardShown is false again.
		mainHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				checkKeyboard();
			}
		}, 1000L);
	}

	private void setOverlayOn() {
		// The flag makes this send one ACTION_OFF per entry into a guarded window. Note that
		// overlayOn true pairs with ACTION_OFF.
		if (overlayOn) return;
		overlayOn = true;
		final Intent switchOff = new Intent(AppConstants.ACTION_OFF);
		switchOff.putExtra(AppConstants.EXTRA_OVERLAY, true);
		sendBroadcast(switchOff);
	}

	private void setOverlayOff() {
		// Sends one ACTION_ON per exit from a guarded window.
		if (!overlayOn) return;
		overlayOn = false;
		final Intent switchOn = new Intent(AppConstants.ACTION_ON);
		switchOn.putExtra(AppConstants.EXTRA_OVERLAY, true);
		sendBroadcast(switchOn);
	}

	@Override
	@SuppressLint("NewApi")
	public void onAccessibilityEvent(final AccessibilityEvent event) {
		switch (event.getEventType()) {
			case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
				// Events with no package are ignored and change no state.
				if (event.getPackageName() == null)
					break;
				// Updated before the ignored-package skip below, so even a skipped event changes
				// the class that handleWindowEvent later compares.
				if (event.getClassName() != null)
					currentClassName = event.getClassName().toString();
				// First window since start: evaluate it directly, with no keyboard check.
				if (currentPackage == null) {
					currentPackage = event.getPackageName().toString();
					// オーバーレイの判定と処理に成功すれば updateTargetState() を呼ばない
					if (!handleWindowEvent(event))
						updateTargetState();
					break;
				} else if (!currentPackage.equals(event.getPackageName().toString())) {
					// 実行中アプリが変化したのでキーボードの状態を確認する
					checkKeyboard();

					// 特定パッケージの ViewGroup のイベントでは実行中アプリを更新しない
					if (event.getPackageName().toString().indexOf(ignoredPackagePart) != -1 && ViewGroup.class.getName().equals(event.getClassName()))
						break;
					currentPackage = event.getPackageName().toString();
					if (!handleWindowEvent(event))
						updateTargetState();
					break;
				} else {
					// Same package, so only the overlay check is redone, since the class may now
					// be a guarded dialog. The per-app rule depends only on the package, so it is
					// left unchanged.
					handleWindowEvent(event);
					break;
				}
			// Every other event type rechecks the keyboard and screen pinning.
			default:
				// キーボードの状態を確認する
				checkKeyboard();
				// The lock-task APIs need Lollipop or later.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					break;
				final boolean isLocked;
				// From M on, the mode-state query is used in place of isInLockTaskMode.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					isLocked = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
				else
					isLocked = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).isInLockTaskMode();
				// Broadcasts only on entering or leaving pinning, tracked by lockTaskActive.
				if (isLocked) {
					if (!lockTaskActive) {
						lockTaskActive = true;

						final Intent turnOff = new Intent(AppConstants.ACTION_OFF);
						turnOff.putExtra(AppConstants.EXTRA_SCREEN_PINNING, true);
						sendBroadcast(turnOff);

						if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ModuleSettings.APP_STATE, false) && !targetShown && !overlayOn && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ModuleSettings.TOAST_SCREEN_PINNING, false))
						// アプリが無効化される直前に
							Toast.makeText(getApplicationContext(), R.string.toast_app_off, Toast.LENGTH_SHORT).show();
					}
					break;
				}
				if (lockTaskActive) {
					lockTaskActive = false;

					final Intent turnOn = new Intent(AppConstants.ACTION_ON);
					turnOn.putExtra(AppConstants.EXTRA_SCREEN_PINNING, true);
					sendBroadcast(turnOn);

					if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ModuleSettings.APP_STATE, false) && !targetShown && !overlayOn && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(ModuleSettings.TOAST_SCREEN_PINNING, false))
					// アプリが有効化される直前に
						Toast.makeText(getApplicationContext(), R.string.toast_app_on, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	@Override
	public void onInterrupt() {

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Same reset as the close-dialog receiver in MainActivity: clear the flag, then send
		// ACTION_ON with the overlay extra.
		if (ModuleSettings.initialized) {
			ModuleSettings.initialized = false;
			// オーバーレイを閉じる
			Intent broadcast = new Intent(AppConstants.ACTION_ON);
			broadcast.putExtra(AppConstants.EXTRA_OVERLAY, true);
			sendBroadcast(broadcast);
		}
		// キーボードの状態を更新する
		KeyboardMonitor.update();

		// スクリーンON時の処理を動的に登録する
		registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

		// Both tables must be loaded before the first event reaches updateTargetState.
		loadReceiverPackages();
		loadPackageSettings();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenOnReceiver);
		// The keyboard poll must not outlive the service.
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A reload rebuilds both tables, reapplies the rule for currentPackage, then reruns
			// the guarded checks with a null event using the remembered package and class. If no
			// window has been seen yet, currentPackage is null, and the HashMap treats it as
			// absent.
			if (intent.getBooleanExtra(AppConstants.EXTRA_RELOAD, false)) {
				loadReceiverPackages();
				loadPackageSettings();
				updateTargetState();
				handleWindowEvent(null);
			}

			// currentPackage is read when the delayed task runs, one second later, so the
			// installer saved is whatever window is in front at that time.
			if (intent.getBooleanExtra(ModuleSettings.EXTRA_REGISTER_INSTALLER, false) && currentPackage != null)
				mainHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						// カレント・パッケージをアクセシビリティ・インストーラとして設定する
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString(ModuleSettings.INSTALLER_PACKAGE, currentPackage).commit();
						// トースト
						Toast.makeText(getApplicationContext(), getString(R.string.toast_installer_registered, currentPackage), Toast.LENGTH_LONG).show();
					}
				}, 1000L);
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
