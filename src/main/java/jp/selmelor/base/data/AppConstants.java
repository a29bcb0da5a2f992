package jp.selmelor.base.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jp.selmelor.base.R;
import jp.selmelor.base.db.Database;
import jp.selmelor.base.util.Base64Decoder;
import jp.selmelor.onoffmodule.OnOffModuleService;
import jp.selmelor.onoffmodule.data.ModuleSettings;
import jp.selmelor.onoffmodule.preference.OnOffPreferenceFragment;

/**
 * Actions, extras, preference keys and backup paths shared by the screens and the services.
 */
public final class AppConstants {

    /**
     * Broadcast to the other apps' receivers: the module's ON and OFF.
     */
    public static final String
            ACTION_ON = "jp.selmelor.action.MODULE_ON",
            ACTION_OFF = "jp.selmelor.action.MODULE_OFF",
            ACTION_FINISH = "jp.selmelor.action.FINISH",
            ACTION_PERMISSION_REQUEST_STARTED = "jp.selmelor.action.PERMISSION_REQUEST_STARTED",
            ACTION_PERMISSION_REQUEST_FINISHED = "jp.selmelor.action.PERMISSION_REQUEST_FINISHED";

    /**
     * The cause of an ON or OFF broadcast.
     */
    public static final String
            EXTRA_MANUAL = "manual",
            EXTRA_KEYBOARD = "keyboard",
            EXTRA_OVERLAY = "overlay",
            EXTRA_SCREEN_PINNING = "screen_pinning",
            EXTRA_SPECIFIED_APP = "specified_app",
            EXTRA_RELOAD = "reload",
            EXTRA_REQUEST_OVERLAY = "request_overlay",
            EXTRA_PERMISSION_REQUEST = "permission_request";

    /**
     * The fragment's class name, held as a string for code that opens the screen by name.
     */
    public static final String SETTINGS_FRAGMENT = OnOffPreferenceFragment.class.getName();

    /**
     * In this build both constants name OnOffModuleService, so choosing by edition picks the same
     * service.
     */
    public static final Class<?>
            FREE_SERVICE_CLASS = OnOffModuleService.class,
            PRO_SERVICE_CLASS = OnOffModuleService.class;

    /**
     * Digests of the publisher's signing certificates. They are not part of this source, so no
     * build made from it passes the check.
     */
    public static final Set<String> VALID_SIGNATURES = Collections.emptySet();

    /**
     * Files that a backup carries, relative to the app's data folder; the settings entry is
     * BackupPrefs' file.
     */
    public static final String
            PREFS_FILE_SUFFIX = Base64Decoder.decodeBase64("X3ByZWZlcmVuY2Vz") + ".xml",
            SHARED_PREFS_PATH = "shared_prefs/",
            SETTINGS_ENTRY = Base64Decoder.decodeBase64("c2VydmljZXByZWZz") + ".xml",
            SETTINGS_PATH = SHARED_PREFS_PATH + SETTINGS_ENTRY,
            DATABASE_PATH = "databases/" + Database.DATABASE_NAME,
            DATABASE_SUFFIX = "-journal",
            DATABASE_SUFFIX_PATH = DATABASE_PATH + DATABASE_SUFFIX;

    /**
     * Keys of the module options that the other apps' screens offer.
     */
    public static final String
            KEY_MODULE_SWITCH = "module_switch",
            KEY_MODULE_ICS = "module_ics",
            KEY_MODULE_LOLLIPOP = "module_lollipop",
            KEY_MODULE_OPTION = "module_option",
            KEY_ICS_FEATURE = "ics_feature",
            KEY_RESTART_PREFERENCE = "theme_dark",
            MODULE_PACKAGE = "jp.selmelor.onoffmodule",
            MODULE_PACKAGE_AMAZON = "jp.selmelor.onoffmodule.amazon",
            VALUE_NONE = "none";

    /**
     * The rows SettingsHelper wires up for this app's screen.
     */
    public static final Map<String, Object[]> PREFERENCE_TABLE = new LinkedHashMap<>();

    static {
        // Each row maps a preference key to an array: an int first, then that row's arguments,
        // here a resource array, a key or nothing. The LinkedHashMap keeps the rows in the order
        // of these puts.
        PREFERENCE_TABLE.put(ModuleSettings.SPECIFIED_APPS_MONITORING_INTERVAL, new Object[] { 0, R.array.interval_entries });
        PREFERENCE_TABLE.put(KEY_RESTART_PREFERENCE, new Object[] { 0, R.array.theme_entries });
        // This row's argument is INSTALLER_PACKAGE, the key under which the registered installer
        // package is stored.
        PREFERENCE_TABLE.put(ModuleSettings.INSTALLER_MONITORING, new Object[] { 2, ModuleSettings.INSTALLER_PACKAGE });
        // This key is a literal, not a constant of this class.
        PREFERENCE_TABLE.put("backup", new Object[] { 4 });
    }
}
