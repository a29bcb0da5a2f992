package jp.selmelor.onoffmodule.data;

/**
 * Preference keys and intent names of this app.
 */
public final class ModuleSettings {

    /**
     * Set while the accessibility settings are open with the other apps released; the first of
     * the close-dialogs receiver and the service's onCreate switches them on again.
     */
    public static boolean initialized = false;

    /**
     * The tests keep these in the default shared preferences. INSTALLER_PACKAGE is stored as
     * "installer_registration", and renaming either side loses saved values.
     */
    public static final String
            APP_STATE = "app_state",
            SPECIFIED_APPS = "specified_apps",
            SPECIFIED_APPS_MONITORING_INTERVAL = "specified_apps_monitoring_interval",
            TOAST_SPECIFIED_APPS = "toast_specified_apps",
            TOAST_KEYBOARD = "toast_keyboard",
            TOAST_SCREEN_PINNING = "toast_screen_pinning",
            INSTALLER_MONITORING = "installer_monitoring",
            INSTALLER_PACKAGE = "installer_registration",
            PERMISSION_MONITORING = "permission_monitoring",
            VPN_MONITORING = "vpn_monitoring",
            ACCESSIBILITY_MONITORING = "accessibility_monitoring",
            ADMIN_MONITORING = "admin_monitoring",
            CAPTURE_MONITORING = "capture_monitoring";

    /**
     * The system settings app, which shows the accessibility and device-admin alerts.
     */
    public static final String SETTINGS_PACKAGE = "com.android.settings";

    /**
     * Answered by the other apps' receivers that this app switches.
     */
    public static final String PLUGIN_ACTION = "jp.selmelor.active";

    /**
     * Sent locally by AssistActivity after it toggled the app state.
     */
    public static final String APP_STATE_CHANGE = "jp.selmelor.onoffmodule.APP_STATE_CHANGE";

    /**
     * InstallerSaveReceiver sets this on its intent to ExtendedAccessibilityService. The tests
     * show the package is stored about a second later, not at once.
     */
    public static final String EXTRA_REGISTER_INSTALLER = "register_installer";
}
