package jp.selmelor.base.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * What a dialog shows: title, message or custom view, and the buttons. prepare() builds it, and
 * DialogLauncher shows it.
 */
public final class DialogData {

    /**
     * Told which button closed the dialog: yes for OK, no for the negative button.
     */
    public interface InputListener {
        void onClick(DialogInterface dialog, boolean yes);
    }

    public final Context context;
    public String message;
    public View customView;
    /**
     * The negative button is always added, labelled Cancel unless a caller changes this.
     */
    public int negativeButtonTextId = android.R.string.cancel;
    public AlertDialog.Builder builder;

    private int titleId;
    private InputListener listener;

    public DialogData(final Context context) {
        this.context = context;
    }

    public void setTitle(final int titleId) {
        this.titleId = titleId;
    }

    public void setListener(final InputListener listener) {
        this.listener = listener;
    }

    /**
     * The OK button is there only when a listener takes the answer.
     */
    public void prepare() {
        // prepare() must run before DialogLauncher.show, which reads builder. A custom view takes
        // the place of the message.
        builder = new AlertDialog.Builder(context).setTitle(titleId);
        if (customView != null)
            builder.setView(customView);
        else
            builder.setMessage(message);

        // Both buttons share one handler, and only BUTTON_POSITIVE counts as yes. Without a
        // listener, a press only closes the dialog.
        final DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (listener != null)
                    listener.onClick(dialog, which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        if (listener != null)
            builder.setPositiveButton(android.R.string.ok, buttons);
        builder.setNegativeButton(negativeButtonTextId, buttons);
    }
}
