package jp.selmelor.onoffmodule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipFile;

import jp.selmelor.base.activity.ImportActivity;
import jp.selmelor.base.component.CallbackPreference;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.exchanger.BackupManager;
import jp.selmelor.base.exchanger.FileBackupAgent;
import jp.selmelor.base.exchanger.PackageNames;
import jp.selmelor.base.settings.BackupPrefs;
import jp.selmelor.base.util.ZipUtils;
import jp.selmelor.onoffmodule.data.ModuleSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric tests of the backup entry's four actions, restore from a file, import from the other
 * edition and the system backup agent. setUp leaves a known saved state that each test changes and
 * then checks for.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	private Application app;
	private SharedPreferences prefs;
	private File prefsFile, database;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		final String data = PackageNames.getDataDirPath(app);
		// The preferences file is read raw, so the tests see exactly what a restore wrote to disk
		// rather than what the in-memory preferences hold.
		prefsFile = new File(data + AppConstants.SHARED_PREFS_PATH + app.getPackageName() + AppConstants.PREFS_FILE_SUFFIX);
		database = new File(data + AppConstants.DATABASE_PATH);
		// "com.example.saved" is the marker prefsSaved looks for in the raw file.
		prefs.edit().putString(ModuleSettings.SPECIFIED_APPS, "[\"com.example.saved\"]").commit();
		// A backup time of 1 lets the agent test see that a real backup moved it past 1.
		BackupPrefs.setPrefsBackupTime(app, 1);
		// The database folder may not exist in a fresh sandbox, and Files.write fails without it.
		database.getParentFile().mkdirs();
		Files.write(database.toPath(), "saved".getBytes(StandardCharsets.UTF_8));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for the restore's own thread to post its toast.
	 */
	private static void awaitToast(int count) throws InterruptedException {
		// Up to 300 rounds of 10 ms, about 3 s. The main looper is idled each round so a toast
		// posted from the restore thread gets shown. Asserting the exact count also catches an
		// extra toast.
		for (int i = 0; i < 300 && ShadowToast.shownToastCount() < count; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(count, ShadowToast.shownToastCount());
	}

	/**
	 * A copy of what the address holds, where a file picker would find it.
	 */
	private File copy(Uri uri, String name) throws Exception {
		// REPLACE_EXISTING lets a later call reuse a name an earlier copy wrote.
		final File file = new File(app.getCacheDir(), name);
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	private void changeEverything() throws Exception {
		// nanoTime makes each call's value differ from the last, so every call is a real change to
		// the preference.
		prefs.edit().putString(ModuleSettings.SPECIFIED_APPS, "[\"com.example.changed" + System.nanoTime() + "\"]").commit();
		Files.write(database.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
	}

	private boolean prefsSaved() throws Exception {
		return new String(Files.readAllBytes(prefsFile.toPath()), StandardCharsets.UTF_8).contains("com.example.saved");
	}

	private boolean databaseSaved() throws Exception {
		return "saved".equals(new String(Files.readAllBytes(database.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void backupEntryOffersShareSaveRestoreAndImport() throws Exception {
		final SettingsHost host = Robolectric.buildActivity(SettingsHost.class).setup().get();
		final CallbackPreference entry = (CallbackPreference) host.fragment.findPreference("backup");
		entry.performClick(host.fragment.getPreferenceScreen());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The items are share, save, restore and import, in that order. The clicks below go by
		// index.
		assertEquals(4, shadowOf(dialog).getItems().length);

		// Share: a zip of the settings, its comment the backup name, readable through the provider.
		shadowOf(dialog).clickOnItem(0);
		final Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Without the read grant the receiving app could not open the provider's address.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		final Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(app.getPackageName(), shared.getAuthority());
		try (ZipFile zip = new ZipFile(copy(shared, "shared.zip"))) {
			assertEquals(PackageNames.getBackupName(app), zip.getComment());
			assertTrue(zip.getEntry(prefsFile.getName()) != null);
			assertTrue(zip.getEntry(AppConstants.SETTINGS_ENTRY) != null);
			assertTrue(zip.getEntry(database.getName()) != null);
		}

		// Save: without the storage permission it is asked for, and the grant saves.
		entry.performClick(host.fragment.getPreferenceScreen());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		final ShadowActivity.PermissionsRequest request = shadowOf(host.main).getLastRequestedPermission();
		// The request code goes back into onRequestPermissionsResult unchanged. A result of 0 is
		// PackageManager.PERMISSION_GRANTED.
		assertEquals(10, request.requestCode);
		host.main.onRequestPermissionsResult(10, request.requestedPermissions, new int[] { 0 });
		// The saved file's name is the toast text after its last slash, resolved under external
		// storage.
		final File saved = new File(Environment.getExternalStorageDirectory(), ShadowToast.getTextOfLatestToast().toString().replaceAll(".*/", ""));
		assertEquals(app.getString(R.string.toast_backup_save, saved.getPath()), ShadowToast.getTextOfLatestToast());
		assertEquals(PackageNames.getBackupName(app), ZipUtils.readZipComment(saved));
		// Once the permission is held, save runs with no request and shows the second toast.
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		entry.performClick(host.fragment.getPreferenceScreen());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(2, ShadowToast.shownToastCount());

		// Restore opens the file picker, import the other edition, both for everything.
		entry.performClick(host.fragment.getPreferenceScreen());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		final ShadowActivity.IntentForResult picker = shadowOf(host.main).getNextStartedActivityForResult();
		// Restore and import both start their activity with request code 0.
		assertEquals(0, picker.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		entry.performClick(host.fragment.getPreferenceScreen());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		final ShadowActivity.IntentForResult other = shadowOf(host.main).getNextStartedActivityForResult();
		assertEquals(0, other.requestCode);
		// Import targets ImportActivity in this package name with ".pro" appended.
		assertEquals(app.getPackageName() + ".pro", other.intent.getComponent().getPackageName());
		assertEquals(ImportActivity.class.getName(), other.intent.getComponent().getClassName());
	}

	@Test
	public void restoreFromAFileTakesTheChosenPartsOfThisAppsArchiveOnly() throws Exception {
		final Uri backup = Uri.fromFile(copy(BackupManager.getBackupUri(app), "picked.zip"));
		final File foreign = new File(app.getCacheDir(), "foreign.zip");
		// This archive's comment names another app, so it is not this app's backup.
		ZipUtils.createZip(Arrays.asList(prefsFile), foreign, "com.example.other");
		final String[] toasts = { "toast_completed", "toast_completed", "toast_completed", "toast_restore_error_file" };
		// Each row is {preferences restored, database restored}. Mode 0 restores both, 1 only
		// preferences and 2 only the database. Mode 3 asks for everything (3 % 3 = 0) from the
		// foreign file and restores nothing.
		final boolean[][] restored = { { true, true }, { true, false }, { false, true }, { false, false } };
		final Uri[] files = { backup, backup, backup, Uri.fromFile(foreign) };
		for (int mode = 0; mode < 4; mode++) {
			changeEverything();
			final MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
			main.onRestoreFromFile(mode % 3);
			shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(files[mode]));
			// Each round adds one toast, so round mode waits for mode + 1.
			awaitToast(mode + 1);
			assertEquals(app.getString(app.getResources().getIdentifier(toasts[mode], "string", app.getPackageName())), ShadowToast.getTextOfLatestToast());
			assertEquals("mode " + mode, restored[mode][0], prefsSaved());
			assertEquals("mode " + mode, restored[mode][1], databaseSaved());
			// A restore relaunches the screen.
			assertEquals(mode < 3, main.isFinishing());
		}
	}

	@Test
	public void importTakesTheOtherEditionsBackup() throws Exception {
		// ImportActivity, run as the other edition would run it, answers at once with its backup's
		// address and a read grant.
		final ImportActivity edition = Robolectric.buildActivity(ImportActivity.class).create().get();
		assertEquals(Activity.RESULT_OK, shadowOf(edition).getResultCode());
		final Intent answer = shadowOf(edition).getResultIntent();
		assertTrue((answer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The other edition's files stand elsewhere than this app's backup folder.
		final Uri theirs = Uri.fromFile(copy(answer.getData(), "theirs.zip"));
		changeEverything();

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
		// 0 asks for everything, as mode 0 does in the restore test.
		main.onImportFromOtherEdition(0);
		final Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		// The same request is answered twice. The second answer below reuses it with a different
		// file.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(theirs));
		awaitToast(1);
		assertEquals(app.getString(R.string.toast_completed), ShadowToast.getTextOfLatestToast());
		assertTrue(prefsSaved() && databaseSaved());

		final File empty = new File(app.getCacheDir(), "empty.zip");
		// A zero-byte file is no zip, so the import reports toast_import_error and restores
		// nothing.
		new FileOutputStream(empty).close();
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
		awaitToast(2);
		assertEquals(app.getString(R.string.toast_import_error), ShadowToast.getTextOfLatestToast());

		// With no other edition installed.
		shadowOf(app).checkActivities(true);
		main.onImportFromOtherEdition(0);
		// The third toast comes synchronously, with no picker started, so there is nothing to wait
		// for.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.toast_import_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSettingsChangeIsFlaggedAndTheSystemBackupClearsTheFlags() throws Exception {
		final FileBackupAgent agent = Robolectric.buildBackupAgent(FileBackupAgent.class).create().get();
		final File state = new File(app.getCacheDir(), "state");
		final ParcelFileDescriptor newState = ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
		// There is no old state. The agent writes its state to the new descriptor.
		agent.onBackup(null, new BackupDataOutput(newState.getFileDescriptor()), newState);
		newState.close();
		// The backup stamps times past setUp's 1 and clears both flags.
		assertTrue(BackupPrefs.getPrefsBackupTime(app) > 1);
		assertTrue(BackupPrefs.getDatabaseBackupTime(app) > 0);
		assertFalse(BackupPrefs.isPrefsBackupEnabled(app));
		assertFalse(BackupPrefs.isDatabaseBackupEnabled(app));

		final SettingsHost host = Robolectric.buildActivity(SettingsHost.class).setup().get();
		((CheckBoxPreference) host.fragment.findPreference(ModuleSettings.TOAST_KEYBOARD)).setChecked(true);
		// A settings change raises only the preferences flag and tells the system backup that data
		// changed.
		assertTrue(BackupPrefs.isPrefsBackupEnabled(app));
		assertFalse(BackupPrefs.isDatabaseBackupEnabled(app));
		assertTrue(shadowOf(new android.app.backup.BackupManager(app)).isDataChanged());
	}

	@Test
	public void packageNamesGiveTheEditionsAndTheOlderNames() throws Exception {
		// The base name, the name with ".pro" appended, and the older prefix.
		assertEquals("jp.selmelor.onoffmodule", PackageNames.getBackupName(app));
		assertEquals("jp.selmelor.onoffmodule.pro", PackageNames.getBackupNameWithSuffix(app));
		assertEquals("jp.selmelor.free.onoffmodule", PackageNames.getBackupNamePrefix(app));

		// Preferences saved under an older name come back as this app's.
		final File older = new File(app.getCacheDir(), PackageNames.getBackupNamePrefix(app) + AppConstants.PREFS_FILE_SUFFIX);
		Files.copy(prefsFile.toPath(), older.toPath());
		final File zip = new File(app.getCacheDir(), "older.zip");
		ZipUtils.createZip(Arrays.asList(older), zip, PackageNames.getBackupName(app));
		changeEverything();
		// Mode 1 takes preferences only, matching the restore test's second row.
		BackupManager.restoreFromUri(app, Uri.fromFile(zip), 1, true, Robolectric.buildActivity(MainActivity.class).get());
		awaitToast(1);
		assertTrue(prefsSaved());
	}
}
