/*
 * Offers a dialog for the installer package setting whose message names the stored installer
 * package, or the default from resources. The positive button posts a notification whose tap sends
 * the INSTALLER_SAVE broadcast, and the neutral button writes the default package name back to the
 * default shared preferences.
 */
package jp.selmelor.onoffmodule.component;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.AttributeSet;

import jp.selmelor.onoffmodule.R;
import jp.selmelor.onoffmodule.data.ModuleSettings;

public class NotificationStartDialogPreference extends DialogPreference {
    public NotificationStartDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                NotificationManager nm = (NotificationManager) getContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                Intent intent = new Intent();
                intent.setAction("jp.selmelor.onoffmodule.action.INSTALLER_SAVE");

                // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and updates it
                // instead of creating a second one.
                PendingIntent pi = PendingIntent.getBroadcast(getContext(), 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());
                builder.setContentTitle(getContext().getString(R.string.pref_installer_registration));
                builder.setContentText(getContext().getString(R.string.notification_message));
                builder.setSmallIcon(android.R.drawable.ic_dialog_info);
                builder.setContentIntent(pi);
                Notification notification = builder.getNotification();
                // With auto-cancel set, tapping the notification sends the broadcast and also
                // removes the notification.
                notification.flags = Notification.FLAG_AUTO_CANCEL;

                // The fixed id 0 makes a repeated positive click replace the earlier notification
                // instead of adding another.
                nm.notify(0, notification);
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                // Uses the same key and default that showDialog reads, so the next opening shows
                // the default package.
                PreferenceManager.getDefaultSharedPreferences(
                        getContext().getApplicationContext())
                        .edit()
                        .putString(ModuleSettings.INSTALLER_PACKAGE,
                                getContext().getString(R.string.installer_package_name))
                        .commit();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Passing this routes the neutral click to onClick.
        builder.setNeutralButton(R.string.dialog_button_default, this);
    }


    @Override
    protected void showDialog(Bundle state) {
        // The message is set before super builds the dialog, so each opening shows the value
        // stored at that moment.
        setDialogMessage(getContext().getString(R.string.pref_installer_registration_dialog,
                PreferenceManager.getDefaultSharedPreferences(
                        getContext().getApplicationContext())
                        .getString(ModuleSettings.INSTALLER_PACKAGE,
                                getContext().getString(R.string.installer_package_name))));
        super.showDialog(state);
    }
}
