/*
 * Helpers for listing launchable apps. queryLauncherActivities asks the PackageManager for
 * activities that handle MAIN with the LAUNCHER category. toAppMaps turns each AppEntry into one
 * row map keyed by columnKeys; an empty input gives an empty list.
 */
package jp.selmelor.onoffmodule.control;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selmelor.onoffmodule.data.AppEntry;

public final class AppLists {
	/**
	 * Parallel to viewIds: entry n of each array pairs a row key with the view that shows it.
	 */
	public final static String[]	columnKeys = new String[] { "app_image", "app_name" };
	public final static int[]		viewIds	   = new int[] { android.R.id.text1, android.R.id.text1 };

	public static List<ResolveInfo> queryLauncherActivities(PackageManager pm) {
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return pm.queryIntentActivities(intent, 0);
	}

	public static List<Map<String, ?>> toAppMaps(List<AppEntry> apps) {
		final List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
		for (AppEntry app : apps) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put(columnKeys[0], app.icon);
			row.put(columnKeys[1], app.label);
			rows.add(row);
		}
		return rows;
	}
}
