/*
 * Prepares device data for backup and restore tests. The constructor marks external storage
 * mounted, creates a backups folder and installs a package declaring sms, user_dictionary and
 * call_log providers, all backed by TableProvider except sms, which uses the class passed in.
 * Tests then fill these tables with addDeviceData, save a task with saveTask, run it with backup
 * and open the resulting buckets with openBuckets. The static helpers press dialog and popup
 * buttons and idle the main looper so the outcome is in place before the caller asserts.
 */
package com.belsanor.backup.ui;

import static com.belsanor.backup.ui.TaskScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Button;
import android.widget.EditText;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.FtpConfig;
import com.belsanor.backup.config.SdcardConfig;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.service.BackupService;
import com.belsanor.backup.testing.FtpTestServer;

import host.TableProvider;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Device data in stand-in providers, saved backup tasks run by the app's BackupService, and waits. */
final class RestoreFixture {

	/**
	 * These authorities match the ones registered in the constructor, so inserts and queries
	 * through these URIs reach those providers.
	 */
	static final Uri SMS = Uri.parse("content://sms");
	static final Uri WORDS = Uri.parse("content://user_dictionary/words");
	static final Uri CALLS = Uri.parse("content://call_log/calls");

	final Application app = RuntimeEnvironment.getApplication();
	final ContentResolver cr = app.getContentResolver();
	final File folder;

	RestoreFixture(Class<? extends TableProvider> provider) {
		// Storage must be reported mounted; with it removed the card screen refuses to browse (see
		// the removed-card case in ConfigScreensTest).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		folder = new File(Environment.getExternalStorageDirectory(), "backups");
		folder.mkdirs();
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.android.providers.host";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = "/system/app/Providers.apk";
		pi.providers = new ProviderInfo[] { provider(pi, "sms"), provider(pi, "user_dictionary"), provider(pi, "call_log") };
		// Installing the package makes the three providers resolvable through the package manager,
		// in addition to the registrations below.
		shadowOf(app.getPackageManager()).installPackage(pi);
		// Only the sms authority uses the caller's provider class; the other two always use plain
		// TableProvider.
		Robolectric.setupContentProvider(provider, "sms");
		Robolectric.setupContentProvider(TableProvider.class, "user_dictionary");
		Robolectric.setupContentProvider(TableProvider.class, "call_log");
	}

	/**
	 * Describes one provider of the package under authority, always naming TableProvider as its
	 * class and sharing the package's ApplicationInfo.
	 */
	private static ProviderInfo provider(PackageInfo pi, String authority) {
		ProviderInfo p = new ProviderInfo();
		p.authority = authority;
		p.name = TableProvider.class.getName();
		p.packageName = pi.packageName;
		p.applicationInfo = pi.applicationInfo;
		return p;
	}

	/** Puts an SMS, a dictionary word and a call on the device. */
	void addDeviceData() {
		ContentValues sms = new ContentValues();
		sms.put("address", "5551234");
		sms.put("body", "see you at noon");
		cr.insert(SMS, sms);
		ContentValues word = new ContentValues();
		word.put("word", "belsanor");
		word.put("frequency", 250);
		cr.insert(WORDS, word);
		ContentValues call = new ContentValues();
		call.put("number", "5559876");
		call.put("duration", 42);
		cr.insert(CALLS, call);
	}

	/**
	 * Deletes every row of the three tables; a null selection matches all rows.
	 */
	void clearDeviceData() {
		cr.delete(SMS, null, null);
		cr.delete(WORDS, null, null);
		cr.delete(CALLS, null, null);
	}

	/**
	 * Reads one column of every row as strings in the provider's order; an empty table gives an
	 * empty list.
	 */
	List<String> column(Uri uri, String column) {
		List<String> values = new ArrayList<String>();
		Cursor c = cr.query(uri, new String[] { column }, null, null, null);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	SdcardConfig sdcard(File dir) {
		SdcardConfig config = new SdcardConfig();
		config.setDirectory(dir.getPath());
		return config;
	}

	static FtpConfig ftp(FtpTestServer server) {
		FtpConfig config = new FtpConfig();
		config.setAddress(FtpTestServer.HOST);
		config.setPort(String.valueOf(server.getPort()));
		config.setUsername(FtpTestServer.USER);
		config.setPassword(FtpTestServer.PASSWORD);
		config.setPassive(true);
		config.setDirectory("/");
		return config;
	}

	/**
	 * Saves a task named Nightly with the given password and config, then turns on each listed
	 * type; for APPLICATIONS it also refreshes the package list. Returns the id the saved task
	 * carries.
	 */
	long saveTask(AbstractConfig config, String password, EntityType... types) throws Exception {
		BackupTask task = new BackupTask();
		task.displayName = "Nightly";
		task.password = password;
		task.backupCounter = -1;
		task.transportInfo.setConfig(config);
		task.save(cr);
		for (EntityType type : types) {
			task.resetEntity(cr, type, true);
			if (type == EntityType.APPLICATIONS) {
				task.refreshPackages(app);
			}
		}
		return task.id;
	}

	/** Runs the service's intent for the task, as the alarm does, and returns the new backup's folder name. */
	String backup(long taskId) throws Exception {
		Intent run = BackupService.newRunIntent(app, taskId);
		BackupService service = Robolectric.buildService(BackupService.class, run).create().get();
		// onHandleIntent is not public, so it is called through reflection; the backup thus runs
		// to the end on the test thread before the task is reloaded.
		Method handle = BackupService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, run);
		BackupTask task = BackupTask.load(cr, taskId);
		// The run must end with progressStatus 400; on a mismatch the task's status message goes
		// into the failure text.
		assertEquals("backup: " + task.progressStatusMessage, 400, task.progressStatus);
		return task.progressPath;
	}

	/** Opens the bucket list of a config, as the restore path does, and waits for the listing. */
	BucketListActivity openBuckets(AbstractConfig config) throws Exception {
		BucketListActivity activity = Robolectric.buildActivity(BucketListActivity.class,
				BucketListActivity.createIntent(app, config)).setup().get();
		waitForList(activity);
		return activity;
	}

	static void waitForList(final BucketListActivity activity) throws Exception {
		// The listing counts as done once the title bar's refresh progress is no longer visible.
		waitFor(() -> activity.findViewById(R.id.title_refresh_progress).getVisibility() != View.VISIBLE);
	}

	/** Presses a row's "more" icon and picks the quick action at index (restore, view, edit, delete). */
	void quickAction(BucketListActivity activity, int position, int index) {
		ListView list = activity.getListView();
		// Builds the row's view straight from the adapter rather than the laid-out list, then
		// clicks its more icon to open the popup.
		list.getAdapter().getView(position, null, list).findViewById(R.id.bucket_meta_more).performClick();
		ViewGroup popup = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		// index is a child position in the popup's content view, so the layout's order of quick
		// actions decides which one runs.
		popup.getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the positive button of an alert dialog and delivers the click. */
	static void pressOk(Dialog dialog) {
		((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling delivers the work the click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the widget password dialog and presses its OK button. */
	static void enterPassword(Dialog dialog, String password) {
		((EditText) dialog.findViewById(R.id.settings_password)).setText(password);
		((Button) dialog.findViewById(R.id.buttonOK)).performClick();
		// Same idle as in pressOk, so the password's effect is in place when the caller looks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
