/*
 * Decides whether the module has anything to do, reading the same default preferences that
 * OnOffController uses. The specified-apps value is tried as a JSON set and then as a JSON map,
 * the two forms loadSettings accepts.
 */
package jp.selmelor.onoffmodule.control;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.HashSet;

import jp.selmelor.onoffmodule.data.ModuleSettings;
import jp.selmelor.common.json.JsonUtil;

public final class ConfigChecker {
	public static boolean isConfigured(Context c) {
		boolean configured = true;
		HashSet<String> entries = (HashSet<String>) JsonUtil.fromJson(PreferenceManager
				.getDefaultSharedPreferences(c.getApplicationContext()).getString(ModuleSettings.SPECIFIED_APPS, null),
				HashSet.class);
		boolean hasApps = entries != null && entries.size() > 0;
		if (!hasApps) {
			HashMap<String, String> children = (HashMap<String, String>) JsonUtil.fromJson(PreferenceManager
					.getDefaultSharedPreferences(c.getApplicationContext()).getString(ModuleSettings.SPECIFIED_APPS, null),
					HashMap.class);
			hasApps = children != null && children.size() > 0;
		}
		// Nothing to monitor, or a monitoring interval of zero
		if (!hasApps && !PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext()).getBoolean(
				ModuleSettings.INSTALLER_MONITORING, false)
				|| Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext()).getString(
						ModuleSettings.SPECIFIED_APPS_MONITORING_INTERVAL, "1000")) == 0) {
			configured = false;
		}
		return configured;
	}
}
