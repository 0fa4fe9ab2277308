/*
 * Walks through adding and editing a backup task screen by screen under Robolectric, using
 * TaskScreenDriver to start activities, click buttons by label, idle the main looper and poll with
 * waitFor. Each screen hands the next the task id through the TASK_ID extra, and the results are
 * checked by loading the task back through the content resolver. setUp prepares the application,
 * the resolver and the driver's device state before every test, and the temporary folder rule
 * gives each SD card task its own directory.
 */
package com.belsanor.backup.ui;

import static com.belsanor.backup.ui.TaskScreenDriver.click;
import static com.belsanor.backup.ui.TaskScreenDriver.idle;
import static com.belsanor.backup.ui.TaskScreenDriver.waitFor;
import static com.belsanor.backup.ui.TaskScreenDriver.nextStarted;
import static com.belsanor.backup.ui.TaskScreenDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.model.BackupFile;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.model.DataEntity;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.service.BackupService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding a task: its transport, its data (ConfigEntityActivity, PackageListActivity) and its
 * schedule (ConfigTimeActivity), as a user goes through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskScheduleTest {

	/**
	 * Gives each test fresh folders and files, which JUnit deletes afterwards, so SD card targets
	 * and fake package files stay apart between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private ContentResolver cr;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		// The driver's device set-up runs before any screen is started in a test.
		TaskScreenDriver.setUpDevice();
	}

	@Test
	public void addSdcardTaskWithTwoTypesPasswordAndSchedule() throws Exception {
		// The add screen of the SD card type, as the type list opens it when there is no task yet.
		ConfigSdcardActivity config = start(TransportType.SDCARD.createAddIntent(app, 0));
		((EditText) config.findViewById(R.id.txt_name)).setText("Phone");
		// OK on the SD card add screen saves the task and opens the data screen with the new
		// task's id, which the later asserts load back.
		click(config, R.string.config_button_ok);
		Intent next = nextStarted();
		assertEquals(ConfigEntityActivity.class.getName(), next.getComponent().getClassName());
		long id = next.getLongExtra("com.belsanor.backup.TASK_ID", 0);

		// Data: two types and a password.
		final ConfigEntityActivity data = start(next);
		// The data list fills later, so wait for rows before tapping; OK stays disabled until a
		// type has been checked.
		waitFor(() -> data.getListView().getCount() > 0);
		assertFalse(data.findViewById(R.id.btn_ok).isEnabled());
		tapRow(data, EntityType.CONTACTS);
		tapRow(data, EntityType.DICTIONARY);
		waitFor(() -> data.findViewById(R.id.btn_ok).isEnabled());
		// The password button is found by its off-state label; its dialog gets the same value in
		// both fields before OK.
		click(data, R.string.btn_password_off);
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.settings_password)).setText("secret");
		((EditText) password.findViewById(R.id.settings_retype_password)).setText("secret");
		password.findViewById(R.id.buttonOK).performClick();
		click(data, R.string.btn_ok);
		next = nextStarted();
		assertEquals(ConfigTimeActivity.class.getName(), next.getComponent().getClassName());

		// Schedule: 14:30 on Mondays, three backups kept.
		ConfigTimeActivity time = start(next);
		// onTimeSet is called directly, as the time picker would call it, without showing the
		// picker.
		time.onTimeSet(null, 14, 30);
		click(time, R.string.btn_weekdays);
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing item 0 of the weekday dialog ends up as the daysOfWeek bits value 1 asserted
		// below.
		shadowOf(days).clickOnItem(0);
		days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		click(time, R.string.btn_counter);
		Dialog counter = ShadowDialog.getLatestDialog();
		// One plus tap moves the kept-backup counter to the 3 shown on screen and stored below.
		counter.findViewById(R.id.button_plus).performClick();
		counter.findViewById(R.id.buttonOK_counter).performClick();
		assertEquals("3", TaskScreenDriver.text(time, R.id.backup_task_counter));
		click(time, R.string.btn_ok);
		// The progress dialog shows while the schedule is saved; the run-now question follows.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != days
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

		// The stored row holds every choice from the three screens; startTime lies in the future
		// and matches the alarm queued with AlarmManager.
		BackupTask saved = BackupTask.load(cr, id);
		assertEquals("Phone", saved.displayName);
		assertEquals(14, saved.alarmHour);
		assertEquals(30, saved.alarmMinutes);
		assertEquals(1, saved.daysOfWeek.getBits());
		assertEquals(3, saved.backupCounter);
		assertEquals("secret", saved.password);
		assertTrue(saved.startTime > System.currentTimeMillis());
		List<String> types = new ArrayList<String>();
		for (com.belsanor.backup.model.EntityType entity : saved.getEntities(cr)) {
			types.add(entity.type);
		}
		assertEquals(2, types.size());
		assertTrue(types.toString(), types.contains("CONTACTS") && types.contains("DICTIONARY"));
		ShadowAlarmManager.ScheduledAlarm alarm =
				shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(saved.startTime, alarm.triggerAtTime);

		// Then the screen offers to run the task now: OK starts the service and the progress screen.
		AlertDialog runNow = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming run-now starts BackupService and BackupTaskExecuteActivity, both carrying the
		// task id, and then closes the schedule screen.
		runNow.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BackupService.class.getName(), service.getComponent().getClassName());
		assertEquals(id, service.getLongExtra("com.belsanor.backup.TASK_ID", 0));
		next = nextStarted();
		assertEquals(BackupTaskExecuteActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getLongExtra("com.belsanor.backup.TASK_ID", 0));
		assertTrue(time.isFinishing());
	}

	@Test
	public void scheduleWithinAnHourOfAnotherTaskIsRefused() throws Exception {
		// Two SD card tasks share one folder; only the second one, Other, is edited here.
		File folder = tmp.newFolder();
		TaskScreenDriver.saveSdcardTask("Morning", 9, 1, folder);
		BackupTask task = TaskScreenDriver.saveSdcardTask("Other", 20, 0, folder);
		Intent intent = new Intent(app, ConfigTimeActivity.class);
		intent.putExtra("com.belsanor.backup.TASK_ID", task.id);
		ConfigTimeActivity time = start(intent);
		// A time of 10:00 on the first weekday falls within an hour of the task named Morning, so
		// OK is refused with the time_busy toast.
		time.onTimeSet(null, 10, 0);
		click(time, R.string.btn_weekdays);
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(days).clickOnItem(0);
		days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		click(time, R.string.btn_ok);
		final String busy = app.getString(R.string.time_busy);
		waitFor(() -> busy.equals(ShadowToast.getTextOfLatestToast()));

		// The refusal leaves the stored hour and days unchanged and keeps the screen open for
		// another try.
		BackupTask stored = BackupTask.load(cr, task.id);
		assertEquals(20, stored.alarmHour);
		assertEquals(0, stored.daysOfWeek.getBits());
		assertFalse(time.isFinishing());

		// Two hours away the same day is free.
		time.onTimeSet(null, 11, 0);
		click(time, R.string.btn_ok);
		// The save may land after the click returns, so the stored row is polled until the new
		// hour appears.
		waitFor(() -> BackupTask.load(cr, task.id).alarmHour == 11);
	}

	@Test
	public void applicationsOpenThePackageListWhichSavesTheCheckedPackages() throws Exception {
		// Two installed packages whose source paths point at empty files in the temporary folder;
		// the package list shows both.
		for (String name : new String[] { "org.example.notes", "org.example.maps" }) {
			File apk = tmp.newFile(name + ".apk");
			PackageInfo pi = new PackageInfo();
			pi.packageName = name;
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.packageName = name;
			pi.applicationInfo.sourceDir = apk.getPath();
			pi.applicationInfo.publicSourceDir = apk.getPath();
			shadowOf(app.getPackageManager()).installPackage(pi);
		}
		BackupTask task = TaskScreenDriver.saveSdcardTask("Apps", 3, 0x7f, tmp.newFolder());
		Intent intent = new Intent(app, ConfigEntityActivity.class);
		intent.putExtra("com.belsanor.backup.TASK_ID", task.id);
		final ConfigEntityActivity data = start(intent);
		waitFor(() -> data.getListView().getCount() > 0);
		tapRow(data, EntityType.APPLICATIONS);
		// Tapping Applications opens PackageListActivity for a result instead of only checking the
		// row.
		Intent pick = shadowOf(data).getNextStartedActivityForResult().intent;
		assertEquals(PackageListActivity.class.getName(), pick.getComponent().getClassName());

		PackageListActivity packages = start(pick);
		ListView list = packages.getListView();
		int checked = -1;
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are located by package name, so the test does not depend on the list's order.
			if ("org.example.maps".equals(((PackageInfo) list.getItemAtPosition(i)).packageName)) {
				list.performItemClick(null, i, i);
				checked = i;
			}
		}
		assertTrue(checked >= 0);
		idle();
		// The tapped row shows its check mark, the other row none.
		assertEquals(2, list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			CheckedTextView row = (CheckedTextView) list.getChildAt(i).findViewById(android.R.id.text1);
			assertEquals(list.getFirstVisiblePosition() + i == checked, row.isChecked());
		}
		// The button1 confirm button stores the checked packages and finishes with RESULT_OK.
		packages.findViewById(android.R.id.button1).performClick();
		assertTrue(packages.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(packages).getResultCode());

		// Only the checked package is stored for the task.
		BackupFile[] saved = task.getPackages(app);
		assertEquals(1, saved.length);
		assertEquals("org.example.maps", saved[0].packageName);
		// Back on the data screen, applications stays checked because a package was picked.
		shadowOf(data).receiveResult(pick, android.app.Activity.RESULT_OK, null);
		idle();
		boolean selected = false;
		for (com.belsanor.backup.model.EntityType entity : task.getEntities(cr)) {
			selected |= "APPLICATIONS".equals(entity.type);
		}
		assertTrue(selected);
	}

	@Test
	public void dataProviderAnswersTheApplicationPackagesPath() {
		// The data provider lists no rows for this path.
		assertNull(cr.query(Uri.parse("content://com.belsanor.backup.data/aplication_package"), null, null, null, null));
	}

	@Test
	public void leavingThePackageListUnchecksApplications() throws Exception {
		BackupTask task = TaskScreenDriver.saveSdcardTask("Apps", 3, 0x7f, tmp.newFolder());
		Intent intent = new Intent(app, ConfigEntityActivity.class);
		intent.putExtra("com.belsanor.backup.TASK_ID", task.id);
		final ConfigEntityActivity data = start(intent);
		waitFor(() -> data.getListView().getCount() > 0);
		tapRow(data, EntityType.APPLICATIONS);
		Intent pick = shadowOf(data).getNextStartedActivityForResult().intent;

		// Back from the package list without confirming: no package is saved.
		shadowOf(data).receiveResult(pick, android.app.Activity.RESULT_CANCELED, null);
		// A cancelled result unchecks the row on screen and leaves APPLICATIONS out of the stored
		// entities; waitFor covers the update arriving after the result.
		waitFor(() -> !data.getListView().isItemChecked(row(data, EntityType.APPLICATIONS)));
		for (com.belsanor.backup.model.EntityType entity : task.getEntities(cr)) {
			assertFalse("APPLICATIONS".equals(entity.type));
		}
	}

	/**
	 * Finds the adapter position of a data type by matching its name to the row's DataEntity type;
	 * it throws instead of returning -1, so a missing type can never click a wrong row.
	 */
	private static int row(ConfigEntityActivity activity, EntityType type) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (type.name().equals(((DataEntity) list.getItemAtPosition(i)).type)) {
				return i;
			}
		}
		throw new AssertionError("no row " + type);
	}

	/**
	 * Taps a data type row after asserting the device supports it, then idles so the resulting
	 * save or started screen is visible to the next step.
	 */
	private static void tapRow(ConfigEntityActivity activity, EntityType type) {
		ListView list = activity.getListView();
		int i = row(activity, type);
		assertTrue(type + " supported", ((DataEntity) list.getItemAtPosition(i)).enabled);
		list.performItemClick(null, i, i);
		idle();
	}
}
