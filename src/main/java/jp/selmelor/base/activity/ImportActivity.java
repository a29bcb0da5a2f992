package jp.selmelor.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.selmelor.base.exchanger.BackupManager;

/**
 * Started for result by the other edition: answers with the address of a fresh backup of this
 * app, readable by the caller, or cancels when no backup could be made.
 */
public class ImportActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null address means no backup was made; the caller then gets RESULT_CANCELED and no
        // data.
        final Uri uri = BackupManager.getBackupUri(this);
        if (uri == null) {
            setResult(RESULT_CANCELED);
        } else {
            final Intent result = new Intent();
            result.setData(uri);
            // This flag on the result gives the caller read access to the content address.
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
