/*
 * Binds preference widgets on an activity or fragment screen to AppConstants.PREFERENCE_TABLE,
 * where each row starts with a type code followed by type-specific data. initPreferences runs from
 * either constructor: it sets summaries, list entries, dependent enabled states and custom
 * callbacks for the current values, then removes version-limited options on older Android
 * releases. changeListener applies the same rules to each later change, then calls
 * onPreferenceChanged and callback.onSettingsChanged. findPreference hides whether the screen is
 * an activity or a fragment.
 */
package jp.selmelor.base.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.selmelor.base.R;
import jp.selmelor.base.component.CallbackPreference;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.AppStrings;
import jp.selmelor.base.data.BuildFlavor;
import jp.selmelor.base.log.Logger;
import jp.selmelor.base.util.Base64Decoder;

public abstract class SettingsHelper {

    protected final Context context;
    protected final PreferenceFragment fragment;
    protected final PreferenceActivity activity;

    protected final PreferenceCallback callback;

    /**
     * Chooses whether findPreference asks the fragment or the activity; each constructor leaves
     * the other one null.
     */
    protected final boolean usesFragment;

    /**
     * initPreferences runs last, after the fields it reads are set. Preferences must already be on
     * the screen, or their rows are skipped as missing.
     */
    public SettingsHelper(PreferenceActivity activity, PreferenceCallback callback) {
        usesFragment = false;
        fragment = null;

        this.activity = activity;
        this.callback = callback;
        context = activity;
        initPreferences();
    }

    @SuppressLint("NewApi")
    public SettingsHelper(PreferenceFragment fragment, PreferenceCallback callback) {
        usesFragment = true;

        this.fragment = fragment;
        activity = null;
        this.callback = callback;
        // context comes from the fragment's activity, so the fragment must be attached when this
        // constructor runs.
        context = fragment.getActivity();
        initPreferences();
    }

    private void initPreferences() {
        // Row layout by type code: 0 and 1 are lists; 2 and 3 are checkboxes whose later elements
        // are dependent keys; 4 is a custom preference; 5 is a text field.
        for(Map.Entry<String,Object[]> e : AppConstants.PREFERENCE_TABLE.entrySet()) {
            CheckBoxPreference checkBox;
            EditTextPreference editText;
            ListPreference list;
            CallbackPreference customPreference;

            boolean invert;

            // Codes outside these cases match no branch, so their rows are ignored.
            switch((int)e.getValue()[0]) {

                case 0:
                case 1: {
                    list = (ListPreference) findPreference(e.getKey());

                    // continue skips to the next table row when the key is not on this screen.
                    if(list == null)
                        continue;

                    String value = list.getValue();

                    // Type 1 builds entries from the map in row[1]; type 0 takes labels from the
                    // string-array resource id in row[1].
                    if((int)e.getValue()[0] == 1) {
                        setupListPreference(list, e.getValue(), value);
                    } else {
                        // The value's index picks the label at the same position in that array.
                        // For example, a value at index 2 shows the third string, and a value not
                        // in the list gives index -1 and shows the raw value.
                        int index = list.findIndexOfValue(value);
                        list.setSummary(index >= 0 ?
                                context.getResources().getStringArray((int)e.getValue()[1])[index]
                                :
                                value);
                    }

                    break;
                }

                case 2: {
                    invert = false;
                    checkBox = (CheckBoxPreference) findPreference(e.getKey());
                    if(checkBox == null)
                        continue;

                    // Dependents are switched only while they are already enabled, so one that is
                    // disabled stays disabled here whatever the checkbox says.
                    for(int i=1; i<e.getValue().length; i++) {
                        Preference relatedPref = findPreference((String)e.getValue()[i]);
                        if(relatedPref != null)
                            if(relatedPref.isEnabled())
                                relatedPref.setEnabled(invert ? !checkBox.isChecked()
                                        : checkBox.isChecked());
                    }

                    break;
                }

                case 3: {
                    // Type 3 inverts the rule, so a checked box disables its dependents.
                    invert = true;
                    checkBox = (CheckBoxPreference) findPreference(e.getKey());
                    if(checkBox == null)
                        continue;

                    for(int i=1; i<e.getValue().length; i++) {
                        Preference relatedPref = findPreference((String)e.getValue()[i]);
                        if(relatedPref != null)
                            if(relatedPref.isEnabled())
                                relatedPref.setEnabled(invert ? !checkBox.isChecked()
                                        : checkBox.isChecked());
                    }

                    break;
                }

                case 5: {
                    editText = (EditTextPreference) findPreference(e.getKey());
                    if(editText == null)
                        continue;

                    editText.setSummary(editText.getText());
                    break;
                }

				//Custom
                case 4: {
                    // Type 4 rows pass the PreferenceCallback to the custom preference.
                    customPreference = (CallbackPreference) findPreference(e.getKey());
                    if(customPreference != null)
                        customPreference.setCallback(callback);
                    break;
                }
            }
        }

        // Below Lollipop, the Lollipop-only module option is forced to false in the default shared
        // preferences before it is removed from its category, so the stored value no longer reads
        // true.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            PreferenceCategory cat = (PreferenceCategory) findPreference(Base64Decoder.decodeBase64("Y2F0ZWdvcnlfbW9kdWxl"));
            if(cat != null) {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean(AppConstants.KEY_MODULE_LOLLIPOP, false)
                        .commit();
                cat.removePreference(findPreference(AppConstants.KEY_MODULE_LOLLIPOP));
            }

            // This check is nested inside the Lollipop check, which always holds here because Ice
            // Cream Sandwich is older. It also forces the ICS module option off and removes the
            // ICS feature from a second category.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if(cat != null) {
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putBoolean(AppConstants.KEY_MODULE_ICS, false)
                            .commit();
                    cat.removePreference(findPreference(AppConstants.KEY_MODULE_ICS));
                }
                cat = (PreferenceCategory) findPreference(Base64Decoder.decodeBase64("Y2F0ZWdvcnlfZGF0YV9tYW5hZ2VtZW50"));
                if(cat != null)
                    cat.removePreference(findPreference(AppConstants.KEY_ICS_FEATURE));
            }
        }
    }

    @SuppressLint("NewApi")
    protected final Preference findPreference(String key) {
        return usesFragment ? fragment.findPreference(key)
                : activity.findPreference(key);
    }

    /**
     * row[1] maps stored values to labels written as first or first,second, and the list entries
     * and summary are rebuilt from it. row[2] onward are keys that are enabled only while the
     * selection is not VALUE_NONE.
     */
    protected final void setupListPreference(ListPreference pref, Object[] row, String selectedId) {
        //Associative array
        Map<String,String> listPairs = (Map<String,String>)row[1];

        // A selected value missing from the map is added with itself as its label. The map is the
        // one held in PREFERENCE_TABLE, so the addition stays for later calls.
        if(!listPairs.containsKey(selectedId))
            listPairs.put(selectedId, selectedId);

        //Entries / values
        String[] entries = new String[listPairs.size()];
        String[] entryValues = new String[listPairs.size()];

        //Loop
        int i = 0;
        // Entries and values are filled in the map's own iteration order, so each label stays at
        // the same index as its value.
        for(Map.Entry<String,String> e : listPairs.entrySet()) {
            entryValues[i] = e.getKey();

            String[] pair = e.getValue().split(",");

            // Example: the label Red,Red (default) gives the entry Red (default) unless VALUE_NONE
            // is selected, and a label without a comma is used as it is.
            entries[i] = pair.length > 1 && !selectedId.equals(AppConstants.VALUE_NONE) ? pair[1] : pair[0];
            i++;
        }

        //Insert
        pref.setEntries(entries);
        pref.setEntryValues(entryValues);

        // The summary always takes the part of the selected label before its first comma, Red in
        // the example above.
        String selectedLabel = listPairs.get(selectedId);
        pref.setSummary(selectedLabel.split(",")[0]);

        // Dependents are looked up on the preference screen directly, and each must exist there.
        for(int i2=2; i2<row.length; i2++)
            (usesFragment ? fragment.getPreferenceScreen() : activity.getPreferenceScreen())
                    .findPreference((String)row[i2])
                    .setEnabled(!selectedId.equals(AppConstants.VALUE_NONE));
    }

    /**
     * True while the module install dialog is open. It is set when the dialog is shown and cleared
     * on dismiss, so at most one such dialog is open at a time.
     */
    protected boolean dialogShown = false;

    public SharedPreferences.OnSharedPreferenceChangeListener changeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // pref is null for keys that are not on this screen. All the type checks below
                    // then fail, and only the hook and the callback run.
                    Preference pref = findPreference(key);

                    //ListPreferences
                    if(pref instanceof ListPreference && AppConstants.PREFERENCE_TABLE.containsKey(key)) {
                        ListPreference list = (ListPreference) pref;

                        //Restart
                        if(key.equals(AppConstants.KEY_RESTART_PREFERENCE)) {
                            // The restart key asks the host to restart, then returns before the
                            // summary update, onPreferenceChanged and onSettingsChanged.
                            callback.onRestartRequired();
                            return;
                        }

                        // Comparing with a boxed 1 picks the map-based list rows; type 0 rows show
                        // the entry the list resolved for its value.
                        if(AppConstants.PREFERENCE_TABLE.get(key)[0].equals(1)) {
                            setupListPreference(list,
                                    AppConstants.PREFERENCE_TABLE.get(key),
                                    list.getValue());
                        } else {
                            list.setSummary(list.getEntry().toString());
                        }
                    } else {

                        //CheckBoxPreferences
                        if (pref instanceof CheckBoxPreference) {
                            final CheckBoxPreference checkBox = (CheckBoxPreference) pref;

                            //These options need the module app to be installed
                            if (key.equals(AppConstants.KEY_MODULE_SWITCH)
                                    || key.equals(AppConstants.KEY_MODULE_ICS)
                                    || key.equals(AppConstants.KEY_MODULE_OPTION)) {
                                // For the three module keys, the change stands only if the module
                                // app is installed under either package name. Otherwise the box is
                                // unchecked, the install dialog may open, and the method returns
                                // without notifying.
                                boolean hasModuleApp = false;
                                try {
                                    context.getPackageManager().getApplicationInfo(AppConstants.MODULE_PACKAGE, 0);
                                    hasModuleApp = true;
                                } catch (PackageManager.NameNotFoundException ignored) {
                                }
                                if (!hasModuleApp)
                                    try {
                                        // Reached only when the first package is missing; a second
                                        // NameNotFoundException means neither package is
                                        // installed.
                                        context.getPackageManager().getApplicationInfo(AppConstants.MODULE_PACKAGE_AMAZON, 0);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        // Unchecking writes the new value back, which fires this
                                        // listener again for the same key.
                                        checkBox.setChecked(false);
                                        if (!dialogShown) {
                                            dialogShown = true;
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setTitle(context.getString(R.string.dialog_title_check));
                                            builder.setMessage(context.getString(BuildFlavor.isAmazon() ?
                                                    R.string.dialog_message_module_install_amazon
                                                    :
                                                    R.string.dialog_message_module_install));
                                            builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        // The store page Uri is the store prefix plus the
                                                        // module package; the flavor that
                                                        // BuildFlavor.isAmazon selects uses the alternate
                                                        // store and package.
                                                        Uri uri = Uri.parse(BuildFlavor.isAmazon() ?
                                                                AppStrings.AMAZON_STORE_URI + AppConstants.MODULE_PACKAGE_AMAZON
                                                                :
                                                                AppStrings.STORE_URI + AppConstants.MODULE_PACKAGE);
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                                Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(intent);
                                                    } catch (Exception ex) {
                                                        // Any exception from parsing the Uri or starting the
                                                        // store activity ends in a toast instead of
                                                        // propagating.
                                                        Toast.makeText(context,
                                                                BuildFlavor.isAmazon() ?
                                                                        R.string.toast_store_not_found_amazon
                                                                        :
                                                                        R.string.toast_store_not_found,
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                    }
                                                }
                                            });
                                            builder.setNegativeButton(context.getString(android.R.string.cancel), null);
                                            AlertDialog dialog = builder.create();
                                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    dialogShown = false;
                                                }
                                            });
                                            dialog.show();
                                        }
                                        // Returning here skips onPreferenceChanged and
                                        // onSettingsChanged for the rejected change.
                                        return;
                                    }
                            }

                            //Enable/disable related preferences
                            else if (AppConstants.PREFERENCE_TABLE.containsKey(key)) {
                                // matchCondition is true for type 3 rows, where an unchecked box
                                // enables its dependents.
                                boolean matchCondition = AppConstants.PREFERENCE_TABLE.get(key)[0].equals(3);
                                Set<String> enabledPrefs = new HashSet<>();
                                for (int i = 1; i < AppConstants.PREFERENCE_TABLE.get(key).length; i++) {
                                    // The cascade runs only while this box is in its enabling
                                    // state, and only for dependents that are themselves checkbox
                                    // rows.
                                    if (matchCondition ?
                                            !checkBox.isChecked()
                                            :
                                            checkBox.isChecked()
                                            ) {
                                        Object[] row = AppConstants.PREFERENCE_TABLE.get(AppConstants.PREFERENCE_TABLE.get(key)[i]);

                                        // Such a dependent's own dependents follow that
                                        // dependent's checkbox. They are recorded in enabledPrefs
                                        // so the plain pass below does not override them.
                                        if (row != null && (row[0].equals(2) || row[0].equals(3))) {
                                            CheckBoxPreference chk =
                                                    (CheckBoxPreference) findPreference((String) AppConstants.PREFERENCE_TABLE.get(key)[i]);
                                            boolean matchConditionForRelatedPrefs = row[0].equals(3);
                                            for (int i2 = 1; i2 < row.length; i2++) {
                                                Logger.trace();
                                                enabledPrefs.add((String) row[i2]);
                                                findPreference((String) row[i2])
                                                        .setEnabled(matchConditionForRelatedPrefs ?
                                                                !chk.isChecked()
                                                                :
                                                                chk.isChecked()
                                                        );
                                            }
                                        }
                                    }
                                    // Worked case: A (type 2) lists B, and B (type 2) lists C.
                                    // Checking A sets C from B's box, records C, then enables B.
                                    // Unchecking A skips the cascade, disables B and leaves C as
                                    // it was.
                                    if (!enabledPrefs.contains(AppConstants.PREFERENCE_TABLE.get(key)[i])) {
                                        Preference preference =
                                                findPreference((String) AppConstants.PREFERENCE_TABLE.get(key)[i]);
                                        // A dependent that is not on this screen is skipped.
                                        if (preference == null)
                                            continue;
                                        preference.setEnabled(matchCondition ?
                                                !checkBox.isChecked()
                                                :
                                                checkBox.isChecked()
                                        );
                                    }
                                }
                            }
                        } else {

                            //EditTextPreferences
                            if (pref instanceof EditTextPreference) {
                                EditTextPreference text = (EditTextPreference) pref;
                                text.setSummary(text.getText());
                            }
                        }
                    }

                    //Additional tasks
                    onPreferenceChanged(pref, key);

                    //Notify the callback
                    callback.onSettingsChanged();
                }
            };

    //Hook for subclasses, called after a preference has changed
    public boolean onPreferenceChanged(Preference pref, String key) {
        // The default hook does nothing. The listener calls it after each handled change,
        // including changes where pref is null, and ignores the result.
        return true;
    }

    public final boolean isUsingFragment() {
        return usesFragment;
    }

    public final PreferenceFragment getFragment() {
        return fragment;
    }
}
