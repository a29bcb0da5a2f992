/*
 * Shows a checklist of launchable apps in a preference dialog and stores, for each app, the set of
 * filters under which it was checked. A background thread reads the launcher activities and posts
 * them to the UI handler, which fills the lists that back the rows. selectionsByFilter holds the
 * in-memory state, keyed by filter, and the spinner, the list checks and the save path all read
 * and write it. A spinner in the dialog title picks the filter: "All" plus one entry per app that
 * receives PLUGIN_ACTION. Packages checked under All appear checked and disabled under every other
 * filter; the positive button inverts the map to package -> filters and writes it as JSON, and the
 * neutral button writes an empty map.
 */
package jp.selmelor.onoffmodule.component;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.selmelor.base.component.BaseDialogPreference;
import jp.selmelor.common.json.JsonUtil;
import jp.selmelor.onoffmodule.R;
import jp.selmelor.onoffmodule.control.AppLists;
import jp.selmelor.onoffmodule.data.AllKeys;
import jp.selmelor.onoffmodule.data.AppEntry;
import jp.selmelor.onoffmodule.data.ModuleSettings;
import jp.selmelor.onoffmodule.model.NamedValue;

public class AppListsDialogPreference extends BaseDialogPreference {
    private static final int ICON_SIZE_DP = 40;

    /**
     * restoreSelection and saveSelection treat list position i as packageNames.get(i), so these
     * rows must stay in the order of packageNames.
     */
    private final List<Map<String, ?>> displayItems = new ArrayList<>();
    /**
     * Created on the constructing thread, so posted work runs on that thread's looper; the loader
     * thread uses it to hand results back before any list or view is touched.
     */
    private final Handler handler = new Handler();
    private final SimpleAdapter listAdapter;

    /**
     * Maps a filter key to the package names checked under it; the All entry also sets the checked
     * and disabled state shown under other filters.
     */
    private final Map<String, HashSet<String>> selectionsByFilter = new HashMap<>();
    private final List<AppEntry> appEntries = new ArrayList<>();
    /**
     * Holds one name per launcher activity, so a package with two launcher activities appears
     * twice.
     */
    private final List<String> packageNames = new ArrayList<>();
    private String selectedFilter = AllKeys.ALL_KEY;
    /**
     * Set only after the loaded apps are in the lists; until then there is nothing to restore or
     * save.
     */
    private boolean dataLoaded = false;

    private final ArrayAdapter<NamedValue> filterAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);

    /**
     * Null until the dialog view is first bound; the loader callback checks it to decide whether
     * the checks must be applied at once.
     */
    private ListView listView;

    public AppListsDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // dp convert
        final int iconSize = (int) (ICON_SIZE_DP * getContext().getResources().getDisplayMetrics().density + 0.5f);

        // build adapter
        listAdapter = new SimpleAdapter(context, displayItems, R.layout.list_checkbox_simple_adapter, AppLists.columnKeys, AppLists.viewIds) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                // disable items already selected under 'All' while another filter is shown
                final boolean enabled = selectedFilter.equals(AllKeys.ALL_KEY) || !selectionsByFilter.containsKey(AllKeys.ALL_KEY)
                        || !selectionsByFilter.get(AllKeys.ALL_KEY).contains(packageNames.get(position));
                // Example: with All = {a}, row a is disabled while filter P is shown; under All
                // every row is enabled.
                view.setEnabled(enabled);
                // A clickable row view takes the click itself, so the ListView does not toggle a
                // disabled row; enabled rows stay non-clickable so the list handles their clicks.
                view.setClickable(!enabled);
                return view;
            }
        };

        listAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Handles only Drawable data bound to a CheckedTextView, turning it into the left
                // compound drawable; any other value returns false and gets SimpleAdapter's
                // default binding.
                if (view instanceof CheckedTextView && data instanceof Drawable) {
                    CheckedTextView labelView = (CheckedTextView) view;
                    Drawable drawable = (Drawable) data;
                    Bitmap bmp = null;
                    if (drawable instanceof BitmapDrawable) {
                        bmp = ((BitmapDrawable) drawable).getBitmap();
                    } else if (drawable instanceof NinePatchDrawable) {
                        // A nine-patch has no backing bitmap to reuse, so it is drawn once at its
                        // intrinsic size into a new ARGB bitmap.
                        bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                    }
                    // The icon is scaled to iconSize pixels square, where 40 dp times density plus
                    // 0.5, truncated, rounds to the nearest pixel: density 1.5 gives 60.5, so 60
                    // px, and density 2 gives 80 px.
                    if (bmp != null) {
                        // icon resize
                        Bitmap resizedIcon = Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true);
                        labelView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getContext().getResources(),
                                resizedIcon), null, null, null);
                    }
                    // Drawables of other types leave the row without an icon, but true is still
                    // returned so no default binding runs for them.
                    return true;
                } else return false;
            }
        });

        // Loads launcher entries off the UI thread; results go into local lists and reach the
        // shared fields only inside the posted runnable, so the adapter data changes only on the
        // handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = getContext().getPackageManager();
                List<ResolveInfo> resolves = AppLists.queryLauncherActivities(pm);
                final List<AppEntry> entries = new ArrayList<>();
                final List<String> names = new ArrayList<>();
                for (ResolveInfo resolveInfo :
                        resolves) {
                    AppEntry entry = new AppEntry();
                    entry.icon = resolveInfo.loadIcon(pm);
                    entry.label = resolveInfo.loadLabel(pm).toString();
                    entry.packageName = resolveInfo.activityInfo.applicationInfo.packageName;
                    entry.description = resolveInfo.activityInfo.name;
                    entries.add(entry);

                    // Kept parallel to entries: index i in names and index i in entries come from
                    // the same ResolveInfo.
                    names.add(resolveInfo.activityInfo.applicationInfo.packageName);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        appEntries.addAll(entries);
                        packageNames.addAll(names);
                        displayItems.addAll(AppLists.toAppMaps(entries));
                        // Must follow the change to displayItems so the ListView rebinds from the
                        // new rows.
                        listAdapter.notifyDataSetChanged();

                        dataLoaded = true;

                        // If the dialog opened before loading finished, its list is already bound
                        // but showDialog skipped the restore, so the stored checks are read and
                        // applied here.
                        if (listView != null) {
                            loadSelections();
                            restoreSelection(selectedFilter);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Copies the current list checks into selectionsByFilter under selectedFilter, replacing the
     * old set; listView must be bound. Example: with All = {a}, filter P shown and rows a and b
     * checked, a is already stored under All, so P becomes {b}.
     */
    private void saveSelection() {
        SparseBooleanArray checked = listView.getCheckedItemPositions();

        // import All
        HashSet<String> all = selectionsByFilter.get(AllKeys.ALL_KEY);
        HashSet<String> current = new HashSet<>();

        // import current
        for (int i = 0; i < packageNames.size(); i++) {
            // Positions that were never checked are absent from the array and read as false.
            if (checked.get(i)) {
                // Excludes package names of All from current selection when current selected filter was not All filter.
                if (selectedFilter.equals(AllKeys.ALL_KEY) || all == null || !all.contains(packageNames.get(i))) {
                    current.add(packageNames.get(i));
                }
            }
        }
        selectionsByFilter.put(selectedFilter, current);
    }

    /**
     * Checks row i when its package is stored under filterName or under All. Example: with All =
     * {a} and P = {b}, showing P checks a and b, while showing All checks only a.
     */
    private void restoreSelection(String filterName) {
        for (int i = 0; i < packageNames.size(); i++) {
            String pkgName = packageNames.get(i);
            boolean checked = selectionsByFilter.containsKey(filterName) && selectionsByFilter.get(filterName).contains(pkgName)
                    || selectionsByFilter.containsKey(AllKeys.ALL_KEY) && selectionsByFilter.get(AllKeys.ALL_KEY).contains(pkgName);
            listView.setItemChecked(i, checked);
        }
    }

    /**
     * Replaces the in-memory state with what preferences hold. If the stored text reads as a
     * non-empty set, it is taken as the packages under All; otherwise it is read as a map from
     * package name to the JSON text of its filter set and inverted, so {p: [All, q]} gives All =
     * {p} and q = {p}.
     */
    private void loadSelections() {
        selectionsByFilter.clear();
        String stored = getSharedPreferences().getString(getKey(), null);
        HashSet<String> all = (HashSet<String>) JsonUtil.fromJson(stored, HashSet.class);
        if (all != null && all.size() > 0) {
            selectionsByFilter.put(AllKeys.ALL_KEY, all);
        } else {
            HashMap<String, String> selections = (HashMap<String, String>) JsonUtil.fromJson(stored, HashMap.class);
            if (selections != null && selections.size() != 0) {
                for (Map.Entry<String, String> entry : selections.entrySet()) {
                    for (String filterName :
                            (HashSet<String>) JsonUtil.fromJson(entry.getValue(), HashSet.class)) {
                        if (selectionsByFilter.containsKey(filterName)) {
                            selectionsByFilter.get(filterName).add(entry.getKey());
                        } else {
                            HashSet<String> packages = new HashSet<>();
                            packages.add(entry.getKey());
                            selectionsByFilter.put(filterName, packages);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Looked up each time the dialog view is bound; the same adapter is reattached, so loaded
        // rows carry over to later openings.
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(listAdapter);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);

        // Obtained before the switch; a negative click writes nothing.
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Before the apps have loaded there are no checks to store, and the stored ones
                // were not read yet, so they stay as they are.
                if (!dataLoaded) break;
                // Captures the checks of the filter on screen, which the spinner saves only when
                // the filter changes.
                saveSelection();

                // Key: Selected package name, Value: filters
                HashMap<String, HashSet<String>> result = new HashMap<>();
                // Example: All = {a}, P = {b} and Q = {b} become a -> {All} and b -> {P, Q}.
                for (Map.Entry<String, HashSet<String>> entry :
                        selectionsByFilter.entrySet()) {
                    for (String packageName :
                            entry.getValue()) {
                        if (result.containsKey(packageName)) {
                            result.get(packageName).add(entry.getKey());
                        } else {
                            HashSet<String> filters = new HashSet<>();
                            filters.add(entry.getKey());
                            result.put(packageName, filters);
                        }
                    }
                }

                // Each filter set is stored as its own JSON string, which is the map-of-strings
                // form that loadSelections reads back.
                Map<String, String> finalResult = new HashMap<>();
                for (Map.Entry<String, HashSet<String>> entry :
                        result.entrySet()) {
                    finalResult.put(entry.getKey(), JsonUtil.toJson(entry.getValue()));
                }

                editor.putString(getKey(), JsonUtil.toJson(finalResult));
                // commit writes synchronously, so the value is stored before the dialog closes.
                editor.commit();
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                // Drops the checks for every filter at once; the in-memory state is left as is,
                // and the next showDialog reloads from this value.
                editor.putString(getKey(), JsonUtil.toJson(new HashMap<String, String>()));
                editor.commit();
                break;
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Passing this routes the neutral click to onClick as BUTTON_NEUTRAL.
        builder.setNeutralButton(R.string.dialog_button_uncheck_all, this);
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void showDialog(Bundle state) {
        // super builds the dialog and binds listView through onBindDialogView, so listView is set
        // before the restore below.
        super.showDialog(state);
        // Reloading discards unsaved checks from an earlier opening; when data is not loaded yet,
        // the loader callback does this instead.
        if (dataLoaded) {
            loadSelections();
            restoreSelection(AllKeys.ALL_KEY);
        }

        // Rebuilt on every opening so the filters follow the installed plugins; each plugin
        // entry's value is its package name, which becomes its filter key.
        filterAdapter.clear();
        filterAdapter.add(new NamedValue(AllKeys.ALL_KEY, getContext().getString(R.string.spinner_item_all)));

        // obtain broadcast receivers of PLUGIN_ACTION
        for (ResolveInfo resolveInfo :
                getContext().getPackageManager().queryBroadcastReceivers(new Intent(ModuleSettings.PLUGIN_ACTION), 0)) {
            filterAdapter.add(new NamedValue(resolveInfo.activityInfo.packageName,
                    resolveInfo.loadLabel(getContext().getPackageManager()).toString()));
        }

        // Reset to All to match the list just restored, before the spinner reports any selection.
        selectedFilter = AllKeys.ALL_KEY;
        Spinner spinner = new Spinner(getContext());
        spinner.setId(android.R.id.custom);
        spinner.setAdapter(filterAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saving before the switch keeps the checks made under the old filter under its
                // key.
                saveSelection();
                selectedFilter = ((NamedValue) parent.getAdapter().getItem(position)).value;
                restoreSelection(selectedFilter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // not interested
            }
        });

        LinearLayout layout = new LinearLayout(getContext());
        layout.addView(spinner);
        // Gravity.RIGHT is hard-coded here, which is why RtlHardcoded is suppressed. The row then
        // goes into the platform title_template layout, found by resource name, with weight 1
        // while the title wraps its content, so the row fills the remaining width and the spinner
        // sits at its right.
        layout.setGravity(Gravity.RIGHT);

        ((LinearLayout) getDialog().findViewById(getContext().getResources()
                .getIdentifier("title_template", "id", "android"))).addView(layout);

        ((LinearLayout.LayoutParams) layout.getLayoutParams()).weight = 1;
        ((LinearLayout.LayoutParams) ((TextView) getDialog().findViewById(getContext().getResources()
                .getIdentifier("alertTitle", "id", "android"))).getLayoutParams()).width
                = LinearLayout.LayoutParams.WRAP_CONTENT;
    }
}
