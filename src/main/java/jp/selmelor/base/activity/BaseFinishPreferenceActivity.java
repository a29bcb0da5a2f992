/*
 * Settings-screen base that first checks the app's signing certificate against an allowed set and
 * exits the process on a mismatch, then applies the theme and shows one settings fragment, or
 * inflates preference XML directly below Honeycomb. It also implements PreferenceCallback: restore
 * requests open a file picker or another edition's ImportActivity, passing their value as the
 * request code, and onActivityResult sends the returned URI, the code and the restoringFromFile
 * flag to BackupManager. checkStoragePermission and onRequestPermissionsResult pair on request
 * code 10, broadcasting start and finish around the system dialog and saving a backup once access
 * is granted. A local finish broadcast closes the screen as in the other bases.
 */
package jp.selmelor.base.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.selmelor.base.R;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.AppStrings;
import jp.selmelor.base.data.BuildFlavor;
import jp.selmelor.base.exchanger.BackupManager;
import jp.selmelor.base.exchanger.PackageNames;
import jp.selmelor.base.helper.ThemeResolver;
import jp.selmelor.base.settings.BackupPrefs;
import jp.selmelor.base.settings.PreferenceCallback;
import jp.selmelor.base.settings.SettingsHelper;
import jp.selmelor.base.settings.SettingsReader;

/**
 * すべての画面に適用する共通機能をまとめたPreferenceActivity
 * 表示開始時にテーマを設定、終了用のブロードキャストを受け取って終了できる機能を提供する
 */
public abstract class BaseFinishPreferenceActivity extends PreferenceActivity implements PreferenceCallback {

	/**
	 * Set to true by onRestoreFromFile and to false by onImportFromOtherEdition before launching,
	 * then passed to BackupManager.restoreFromUri to say which launcher produced the result.
	 */
	protected boolean restoringFromFile = false;
	
	/**
	 * Not assigned in this class; onResume and onPause read its listener below Honeycomb, so a
	 * subclass must set it before onResume on those versions.
	 */
	protected SettingsHelper settingsHelper;

    /**
     * 表示開始時に、設定に応じたテーマを適用する
     * @param savedInstanceState Activityを再作成する場合、Bundleからの状態値
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // 署名が一致しない場合は終了する
        try {
            // GET_SIGNATURES yields this package's signing certificates; each one is hashed with
            // the configured digest, Base64-encoded and trimmed, because Base64.DEFAULT ends with
            // a newline, then looked up in the allowed set.
            Signature[] signatures =
                    getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            boolean verified = false;
            for (Signature sig : signatures) {
                // A new digest for each certificate keeps bytes from earlier certificates out of
                // the hash.
                MessageDigest md = MessageDigest.getInstance(AppStrings.DIGEST_ALGORITHM);
                md.update(sig.toByteArray());
                final String signature = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                if (AppConstants.VALID_SIGNATURES.contains(signature)) {
                    verified = true;
                    break;
                }
            }
            // No match, missing package info or an unavailable algorithm all end the process
            // before the theme or any UI is set up.
            if (!verified) {
                System.exit(0);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            System.exit(0);
        }

		// The theme must be set before super.onCreate so the preference views are built with it.
		setTheme(ThemeResolver.getThemeId(SettingsReader.isFlagEnabled(this)));
        // Kept in a static field so it outlives this activity; MODE_MULTI_PROCESS makes later
        // getSharedPreferences calls reload the file if another process changed it.
        BackupPrefs.preferences =
                getSharedPreferences(BackupPrefs.prefsName, Context.MODE_MULTI_PROCESS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The launching intent is edited before super.onCreate because PreferenceActivity
            // reads EXTRA_SHOW_FRAGMENT there; getExtras is read after the first put, so the
            // fragment arguments also carry the fragment name along with the original extras.
            final Intent intent = getIntent();
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AppConstants.SETTINGS_FRAGMENT);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, intent.getExtras());
		}
        super.onCreate(savedInstanceState);
        try {
            // Loads and initializes the named class up front; if it is missing, the error is
            // ignored.
            Class.forName(AppStrings.PRELOAD_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            e.toString();
        }
        // Honeycomb未満の場合はリソースから直接設定項目を追加する
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Below Honeycomb there are no fragments, so the pro or free preference XML, chosen by
            // build flavor, is inflated into this activity with the same multi-process mode.
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
            addPreferencesFromResource(BuildFlavor.isPro() ? R.xml.propreferences : R.xml.preferences);
        }
        // Registered for the whole life of the activity and removed in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver, new IntentFilter(AppConstants.ACTION_FINISH));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onIsMultiPane() {
        // Forces single-pane so the header list never appears beside the fragment, even on large
        // screens.
        return false;
    }
	
	@SuppressLint("NewApi")
    @Override 
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	// Request codes 0 to 2 are the values passed into onRestoreFromFile and
    	// onImportFromOtherEdition, so only restore requests reach BackupManager.
    	if (resultCode == Activity.RESULT_OK && (requestCode == 0 || requestCode == 1 || requestCode == 2)) {
    		// data is read only after RESULT_OK, so a cancelled picker or import never reaches
    		// this call; super still receives every result afterwards.
    		BackupManager.restoreFromUri(
    				this, data.getData(), requestCode, restoringFromFile, this);
    	}
        
        super.onActivityResult(requestCode, resultCode, data);
    }
	
    // Gingerbread専用
    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
    	super.onResume();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Below Honeycomb the preferences live directly on this activity, so the change
			// listener is attached only while the screen is resumed.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(settingsHelper.changeListener);
        }
    }

    // Gingerbread専用
    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
    	super.onPause();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Mirrors the registration in onResume so the listener does not outlive the visible
			// screen.
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(settingsHelper.changeListener);
        }
    }
    
    
	@Override 
	public final void onRestoreFromFile(final int value) {
		// Flag set before launching so onActivityResult reports this result as a picked file.
		restoringFromFile = true;
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        
        // Limits the picker to the backup MIME type, and CATEGORY_OPENABLE asks only for content
        // that can be opened as a stream; value returns as the request code.
        intent.setType(AppStrings.BACKUP_MIME_TYPE);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        
        try {
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.dialog_title_select_backupfile)),
                    value);
        } catch (ActivityNotFoundException e) {
            e.toString();
            // Without any app to handle the chooser, the user is shown a toast asking for a file
            // manager.
            Toast.makeText(BaseFinishPreferenceActivity.this, R.string.toast_install_filemanager, Toast.LENGTH_LONG).show();
        }
	}
	
	@SuppressWarnings("boxing")
	@Override
	public final void onImportFromOtherEdition(final int value) {
		restoringFromFile = false;
        
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Explicitly targets ImportActivity inside the other edition's package; any launch
        // failure, such as that package not being installed, shows an error toast instead of
        // throwing.
        intent.setComponent(new ComponentName(
        		PackageNames.getBackupNameWithSuffix(this),
        		ImportActivity.class.getName()));
        
        try {
        	startActivityForResult(intent, value);
        } catch (Exception e) {
            e.toString();
            Toast.makeText(BaseFinishPreferenceActivity.this,
            		R.string.toast_import_error, Toast.LENGTH_LONG).show();
        }
	}

    @Override
    protected boolean isValidFragment(final String fragmentName) {
        // Only the fragment name that onCreate puts in EXTRA_SHOW_FRAGMENT may be instantiated
        // through the intent.
        return AppConstants.SETTINGS_FRAGMENT.equals(fragmentName);
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onIsHidingHeaders() {
		// Hides the headers so only the fragment chosen in onCreate is shown.
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public final boolean checkStoragePermission() {
		boolean result = true;
		// Runtime permission checks apply only from API 23; on older versions the permission is
		// granted at install, so result stays true.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			result = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		}
		// When access is missing, a global broadcast marks the start of the request before the
		// system dialog opens, and false tells the caller not to write yet; the save then happens
		// in onRequestPermissionsResult.
		if(!result) {
			Intent intent = new Intent(AppConstants.ACTION_PERMISSION_REQUEST_STARTED);
			intent.putExtra(AppConstants.EXTRA_PERMISSION_REQUEST, true);
			sendBroadcast(intent);
			// Request code 10 ties this request to the matching case in
			// onRequestPermissionsResult.
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 10);
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 終了用のブロードキャストを受け取るBroadcastReceiver
	 */
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		/**
		 * 画面表示を終了
         * @param context Context
         * @param intent 受信したIntent
         */
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			finish();
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 10 matches the request sent from checkStoragePermission. The finish broadcast is
			// sent whatever the user chose, and the backup is saved only if the permission was
			// granted.
			case 10:
				Intent intent = new Intent(AppConstants.ACTION_PERMISSION_REQUEST_FINISHED);
				intent.putExtra(AppConstants.EXTRA_PERMISSION_REQUEST, true);
				sendBroadcast(intent);
				// grantResults can be empty if the request was interrupted, so its length is
				// checked before the single entry is read.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					BackupManager.saveBackupToStorage(this);
				}
				break;
		}
	}

	/**
	 * Empty here, so nothing happens on these callbacks unless a subclass overrides them.
	 */
	@Override
	public void onSettingsChanged() {}

	@Override
	public void onRestartRequired() {}
}
