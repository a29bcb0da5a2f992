package jp.selmelor.base.ui;

import jp.selmelor.base.data.DialogData;

/**
 * Shows a dialog that DialogData has prepared.
 */
public final class DialogLauncher {

    public static void show(final DialogData data) {
        // builder is null until DialogData.prepare() runs, and each call shows a new dialog.
        data.builder.create().show();
    }
}
