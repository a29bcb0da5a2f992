/*
 * Switches the module on and off according to the app in the foreground. start() loads the per-app
 * settings, lists the plugin receiver packages and schedules a Timer task that reads the top
 * running task each interval. When the foreground package changes, the task either signals the
 * installer overlay, applies that app's group through applyState, or falls back through
 * restoreDefaults. All state is static and shared between the timer thread and callers. enforced,
 * offPending and disabledPackages record which broadcasts are in effect, so later ticks send only
 * the changes.
 */
package jp.selmelor.onoffmodule.control;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.state.StateHolder;
import jp.selmelor.onoffmodule.R;
import jp.selmelor.onoffmodule.data.AllKeys;
import jp.selmelor.onoffmodule.data.ModuleSettings;
import jp.selmelor.common.json.JsonUtil;

public final class OnOffController {

	/**
	 * True once applyState has sent specified-app broadcasts that restoreDefaults has not yet
	 * undone.
	 */
	private static boolean			enforced;
	private static Context			context;
	private static Timer			timer;
	private static String			currentPackage;
	/**
	 * True while the installer overlay is switched off, so each overlay off or on broadcast goes
	 * out once per change.
	 */
	private static boolean			notified;
	/**
	 * Maps a foreground package to the receiver packages to turn off while it is shown; a set
	 * holding AllKeys.ALL_KEY means one untargeted off broadcast.
	 */
	private static final Map<String, HashSet<String>> packageGroups = new HashMap<String, HashSet<String>>();
	/**
	 * Receiver packages currently turned off by targeted broadcasts.
	 */
	private static final HashSet<String> disabledPackages  = new HashSet<String>();
	
	
	/**
	 * Packages with a receiver for ModuleSettings.PLUGIN_ACTION, refreshed on every start().
	 */
	private static final List<String> receiverPackages = new ArrayList<String>();

	/**
	 * Bound to the looper of the thread that initializes this class; toasts are posted through it
	 * because the TimerTask runs on the Timer's own thread.
	 */
	private static final Handler	handler	        = new Handler();
	/**
	 * True after an untargeted off broadcast, so switching to a per-package group must first turn
	 * receivers outside the group back on.
	 */
	private static boolean	        offPending;

	/**
	 * Acts only while a timer exists: it cancels the timer, undoes any specified-app state and
	 * turns the overlay back on.
	 */
	public static void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			if (enforced) {
				restoreDefaults();
			}
			if (notified) {
				notified = false;
				Intent i = new Intent(AppConstants.ACTION_ON);
				i.putExtra(AppConstants.EXTRA_OVERLAY, true);
				context.sendBroadcast(i);
			}
		}
	}

	public static void start(Context newContext) {
		OnOffController.context = newContext;

		packageGroups.clear();
		disabledPackages.clear();
		// Cleared so the first tick treats whatever app is in front as a change.
		currentPackage = null;
		StateHolder.reset();

		receiverPackages.clear();
		for (ResolveInfo info : OnOffController.context.getPackageManager().queryBroadcastReceivers(new Intent(ModuleSettings.PLUGIN_ACTION), 0)) {
			receiverPackages.add(info.activityInfo.packageName);
		}

		loadSettings();

		// The old timer is cancelled only after the new settings are loaded; if it had enforced a
		// state, restoreDefaults broadcasts with the new context.
		stopTimer();
		// Timer.schedule rejects a period of zero or less with IllegalArgumentException;
		// ConfigChecker reports an interval of 0 as not configured.
		final int interval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(newContext.getApplicationContext())
				.getString(ModuleSettings.SPECIFIED_APPS_MONITORING_INTERVAL, "1000"));
		timer = new Timer();
		// Polls the foreground app and switches the module for it
		timer.schedule(new TimerTask() {
			@Override
			public final void run() {
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				PackageManager pm = context.getPackageManager();
				try {
					// An empty task list throws from get(0) and is caught below.
					ApplicationInfo appInfo = pm.getApplicationInfo(am.getRunningTasks(1).get(0).baseActivity.getPackageName(),
							0);
					// Work happens only when the foreground package changes, so staying in one app
					// sends nothing more.
					if (currentPackage == null || !currentPackage.equals(appInfo.packageName)) {
						currentPackage = appInfo.packageName;
						boolean installerShown = false;
						if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ModuleSettings.INSTALLER_MONITORING,
								false)) {
							// The installer package comes from preferences, defaulting to a string
							// resource; while it is in front, the specified-app logic below is
							// skipped.
							if (PreferenceManager.getDefaultSharedPreferences(context).getString(
									ModuleSettings.INSTALLER_PACKAGE,
									context.getString(R.string.installer_package_name)).equals(currentPackage)) {
								installerShown = true;
								if (!notified) {
									notified = true;
									Intent i = new Intent(AppConstants.ACTION_OFF);
									i.putExtra(AppConstants.EXTRA_OVERLAY, true);
									context.sendBroadcast(i);
								}
							}
							else {
								if (notified) {
									notified = false;
									Intent i = new Intent(AppConstants.ACTION_ON);
									i.putExtra(AppConstants.EXTRA_OVERLAY, true);
									context.sendBroadcast(i);
								}
							}
						}
						if (!installerShown) {
							// A listed app applies its group; any other app undoes an enforced
							// state, or does nothing if none is in effect.
							if (packageGroups.containsKey(currentPackage)) {
								applyState();
							}
							else if (enforced) {
								restoreDefaults();
							}
						}
					}
				}
				catch (PackageManager.NameNotFoundException | RuntimeException e) {
					// Packages that cannot be resolved, or a tick with no running task, are ignored
					// until the next tick, so the timer keeps polling.
					e.toString();
				}
			}
		}, interval, interval);
	}
	
	/**
	 * setPackage limits this on broadcast to receivers in pkg.
	 */
	private static void sendToPackage(String pkg) {
	    Intent i = new Intent(AppConstants.ACTION_ON);
		i.putExtra(AppConstants.EXTRA_SPECIFIED_APP, true);
		i.setPackage(pkg);
		context.sendBroadcast(i);
	}

	// The setting holds either a JSON set of packages or a JSON map of package to a JSON set
	private static void loadSettings() {
		packageGroups.clear();
		String value = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(ModuleSettings.SPECIFIED_APPS, null);
		if (value != null) {
			// Set form: every listed package maps to {ALL_KEY}; for example, packages a and b give
			// a→{ALL_KEY} and b→{ALL_KEY}.
			HashSet<String> packages = (HashSet<String>) JsonUtil.fromJson(value, HashSet.class);
			if (packages != null && packages.size() > 0) {
				for (String pkg : packages) {
					HashSet<String> children = new HashSet<String>();
					children.add(AllKeys.ALL_KEY);
					packageGroups.put(pkg, children);
				}
			}
			else {
				// Map form: each value is itself a JSON set string naming the receivers to turn
				// off while that key is in front.
				HashMap<String, String> children = (HashMap<String, String>) JsonUtil.fromJson(value, HashMap.class);
				if (children != null && children.size() != 0) {
					for (Map.Entry<String, String> childEntry : children.entrySet()) {
						packageGroups.put(childEntry.getKey(), (HashSet<String>) JsonUtil.fromJson(childEntry.getValue(), HashSet.class));
					}
				}
			}
		}
	}

	/**
	 * Moves from the recorded state to the one that currentPackage's group requires, sending only
	 * the needed broadcasts.
	 */
	private static void applyState() {
		if (packageGroups.get(currentPackage).contains(AllKeys.ALL_KEY)) {
			// Skipped when everything is already off: enforced with nothing targeted means the
			// untargeted off broadcast was the last one sent.
			if (!enforced || disabledPackages.size() != 0) {
				offPending = true;
				disabledPackages.clear();
				Intent i = new Intent(AppConstants.ACTION_OFF);
				i.putExtra(AppConstants.EXTRA_SPECIFIED_APP, true);
				context.sendBroadcast(i);
				if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ModuleSettings.APP_STATE, false)
						&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
								ModuleSettings.TOAST_SPECIFIED_APPS, false)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, R.string.toast_app_off, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
		else {
			// Coming from all-off, group members are only recorded as off, and every other
			// receiver gets a targeted on.
			if (offPending) {
				offPending = false;
				boolean someTurnedOn = false;
				for (String receiverPackage : receiverPackages) {
					if (packageGroups.get(currentPackage).contains(receiverPackage)) {
						disabledPackages.add(receiverPackage);
					}
					else {
						sendToPackage(receiverPackage);
						someTurnedOn = true;
					}
				}
				if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ModuleSettings.APP_STATE, false)
						&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
								ModuleSettings.TOAST_SPECIFIED_APPS, false) && someTurnedOn) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, R.string.toast_some_app_on, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			else {
				// Example: with disabled {p1,p2} and group {p2,p3}, p1 gets a targeted on and is
				// removed, p3 gets a targeted off, and disabled becomes {p2,p3}.
				final List<String> restored = new ArrayList<String>();
				for (String pkg : disabledPackages) {
					if (!packageGroups.get(currentPackage).contains(pkg)) {
						sendToPackage(pkg);
						restored.add(pkg);
					}
				}
				// Every unrestored package left in disabled is in the group, so equal sizes mean
				// the group is already fully off and nothing is sent.
				if (restored.size() == 0 && disabledPackages.size() == packageGroups.get(currentPackage).size()) {
					return;
				}
				for (String pkg : restored) {
					disabledPackages.remove(pkg);
				}
				for (String pkg : packageGroups.get(currentPackage)) {
					if (!disabledPackages.contains(pkg)) {
						Intent i = new Intent(AppConstants.ACTION_OFF);
						i.putExtra(AppConstants.EXTRA_SPECIFIED_APP, true);
						i.setPackage(pkg);
						context.sendBroadcast(i);
						disabledPackages.add(pkg);
					}
				}
				if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ModuleSettings.APP_STATE, false)
						&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
								ModuleSettings.TOAST_SPECIFIED_APPS, false)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Runs later on the handler's thread, so it reads disabledPackages as
							// it is at that time.
							if (restored.size() == 0 && disabledPackages.size() > 0) {
								Toast.makeText(context, R.string.toast_some_app_off, Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(
										context,
										context.getString(R.string.toast_some_app_off) + "\n"
												+ context.getString(R.string.toast_some_app_on), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}
		enforced = true;
	}

	/**
	 * Sends one untargeted on broadcast covering all receivers and forgets the targeted offs.
	 */
	private static void restoreDefaults() {
		offPending = false;
		if (enforced) {
			enforced = false;
			Intent i = new Intent(AppConstants.ACTION_ON);
			i.putExtra(AppConstants.EXTRA_SPECIFIED_APP, true);
			context.sendBroadcast(i);
			// Cleared here, not in a posted task, so it cannot wipe receivers that the timer records
			// as off meanwhile; the toast keeps whether some were off.
			final boolean someOff = disabledPackages.size() > 0;
			disabledPackages.clear();
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ModuleSettings.APP_STATE, false)
					&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ModuleSettings.TOAST_SPECIFIED_APPS,
							false)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (someOff) {
							Toast.makeText(context, R.string.toast_some_app_on, Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(context, R.string.toast_app_on, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	}
}
