/*
 * Runs a saved backup task end to end inside Robolectric. setUp mounts external storage holding
 * one file and installs a user dictionary provider with two words. saveTask stores a task that
 * backs both up into a temporary folder, and fireAlarm arms, fires and runs the service as the
 * alarm would. The tests check the timestamped backup folder, the task and entity rows, the
 * notification, the stored result and the next alarm. Others cover pruning by the task's counter,
 * a stop request, an unmounted card and rescheduling at boot.
 */
package com.belsanor.backup.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.belsanor.backup.config.SdcardConfig;
import com.belsanor.backup.entity.BackupEntry;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.model.DaysOfWeek;
import com.belsanor.backup.provider.EntityTypeTable;
import com.belsanor.backup.util.AlarmScheduler;

import host.TableProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The backup service as Android runs it: the alarm broadcast or BOOT_COMPLETED reaches the
 * manifest's receiver, whose started service is then run.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private ContentResolver cr;
	private File target;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		// Without the mounted state the SD card entity and target would be refused; the failure
		// test switches it to unmounted after saving.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// SD card data: one folder with a file.
		File docs = new File(Environment.getExternalStorageDirectory(), "Documents");
		docs.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(docs, "notes.txt"));
		out.write("shopping list".getBytes("UTF-8"));
		out.close();

		// The user dictionary provider with two words.
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.android.providers.userdictionary";
		ProviderInfo provider = new ProviderInfo();
		provider.authority = "user_dictionary";
		provider.packageName = pi.packageName;
		provider.name = TableProvider.class.getName();
		pi.providers = new ProviderInfo[] { provider };
		// Installing the package lets the package manager resolve the user_dictionary authority,
		// and setupContentProvider makes TableProvider serve it, so the dictionary entity has rows
		// to copy.
		shadowOf(app.getPackageManager()).installPackage(pi);
		Robolectric.setupContentProvider(TableProvider.class, "user_dictionary");
		Uri words = Uri.parse("content://user_dictionary/words");
		for (String word : new String[] { "backup", "restore" }) {
			ContentValues values = new ContentValues();
			values.put("word", word);
			values.put("frequency", 200);
			cr.insert(words, values);
		}

		target = tmp.newFolder("sdcard-backups");
	}

	/**
	 * hour is the alarm hour, days the weekday mask (0x7f is every day, 0 no day), and counter the
	 * number of backup folders the task keeps, as the pruning test shows.
	 */
	private BackupTask saveTask(String name, int hour, int days, int counter) throws Exception {
		SdcardConfig config = new SdcardConfig();
		config.setName("SD card");
		config.setDirectory(target.getPath());
		BackupTask task = new BackupTask();
		task.displayName = name;
		task.alarmHour = hour;
		task.daysOfWeek = new DaysOfWeek(days);
		task.backupCounter = counter;
		task.transportInfo.setConfig(config);
		task.save(cr);
		task.resetEntity(cr, EntityType.SDCARD, true);
		task.resetEntity(cr, EntityType.DICTIONARY, true);
		return task;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Sends the alarm the scheduler set and runs the service BackupReceiver starts. */
	private void fireAlarm(BackupTask task) throws Exception {
		// Scheduling stores the task's next start and sets the alarm. Its PendingIntent is then
		// sent at once instead of waiting for the time. Idling the main looper delivers the
		// broadcast to the receiver, which only starts the service, so runStartedService has to
		// run it.
		AlarmScheduler.scheduleBackup(app, task);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService(BackupService.class);
	}

	private void runStartedService(Class<? extends android.app.IntentService> cls) {
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(cls.getName(), started.getComponent().getClassName());
		// A started service is only recorded, so the captured Intent is given to a newly built
		// IntentService and handled synchronously on this thread.
		Robolectric.buildIntentService(cls, started).create().handleIntent();
	}

	/** Backup folders carry the time to the second; the next run must start in a new second. */
	private static void nextSecond() throws InterruptedException {
		// Polls every 50 ms for at most 40 rounds, about two seconds, until the wall-clock second
		// changes; two runs in one second would otherwise produce the same folder name.
		long second = System.currentTimeMillis() / 1000;
		for (int i = 0; i < 40 && System.currentTimeMillis() / 1000 == second; i++) {
			Thread.sleep(50);
		}
	}

	private String[] backups() {
		String[] names = target.list();
		Arrays.sort(names);
		return names;
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under id 1, the id these tests expect the service to use
		// for each run's result.
		return shadowOf(nm).getNotification(1);
	}

	private static String title(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	public void alarmRunsSavedTaskIntoTimestampFolder() throws Exception {
		BackupTask task = saveTask("Nightly", 3, 0x7f, 2);

		fireAlarm(task);

		String[] runs = backups();
		assertEquals(1, runs.length);
		// The name is a four-digit year, month and day with dots, then the hour in one or two
		// digits and minutes and seconds, joined by underscores.
		assertTrue(runs[0], runs[0].matches("\\d{4}\\.\\d{2}\\.\\d{2}-\\d{1,2}_\\d{2}_\\d{2}"));
		File run = new File(target, runs[0]);
		assertTrue(new File(run, "backupinfo").isFile());
		assertEquals("shopping list".length(), new File(run, "SDCard/Documents/notes.txt").length());
		assertTrue(new File(run, "Dictionary/words").length() > 0);

		BackupTask done = BackupTask.load(cr, task.id);
		// The task row and every entity row must end with the same 400, and progressPath names the
		// folder this run wrote.
		assertEquals(400, done.progressStatus);
		assertEquals(runs[0], done.progressPath);
		for (com.belsanor.backup.model.EntityType entity : done.getEntities(cr)) {
			assertEquals(entity.type, 400, entity.status);
			if ("DICTIONARY".equals(entity.type)) {
				// The final value of the entity is written even right after a row's progress.
				assertTrue(entity.length > 0);
				assertEquals(entity.length, entity.progress);
			}
		}
		assertEquals("Backup finished", title(notification()));

		// The service also keeps a JSON description of the last backup in shared preferences;
		// BackupEntry parses it, and its location and item names must match this run.
		String json = app.getSharedPreferences("com.belsanor.backup.SharedPreferences", Context.MODE_PRIVATE)
				.getString("backup_result_info", null);
		BackupEntry entry = new BackupEntry(json);
		assertEquals(run.getPath(), entry.location);
		assertEquals("SDCARD", entry.type);
		assertTrue(Arrays.asList(entry.getItems().getNames()).containsAll(Arrays.asList("SDCard", "Dictionary")));

		// The service armed the alarm for the task's next run.
		ShadowAlarmManager.ScheduledAlarm next = alarms().getNextScheduledAlarm();
		// After the run, startTime holds the task's next run, and the alarm left behind fires at
		// exactly that time with the task id, so the schedule continues without another
		// scheduleBackup call.
		assertEquals(done.startTime, next.triggerAtTime);
		assertEquals(task.id, shadowOf(next.operation).getSavedIntent()
				.getLongExtra("com.belsanor.backup.TASK_ID", 0));
	}

	@Test
	public void notificationOpensTheTaskThatRan() throws Exception {
		// Two tasks run one after the other, and the notification's content intent must each time
		// carry the id of the task that has just run.
		for (BackupTask task : new BackupTask[] { saveTask("First", 3, 0x7f, 2), saveTask("Second", 4, 0x7f, 2) }) {
			fireAlarm(task);
			Intent opens = shadowOf(notification().contentIntent).getSavedIntent();
			assertEquals(task.id, opens.getLongExtra("com.belsanor.backup.TASK_ID", 0));
			nextSecond();
		}
	}

	@Test
	public void changedFolderBuildsTheTransportForTheNewFolder() throws Exception {
		BackupTask task = saveTask("Nightly", 3, 0x7f, 2);
		// The config is read once before a new one is set; the transport built afterwards must
		// point at the new folder.
		task.transportInfo.getConfig();
		SdcardConfig moved = new SdcardConfig();
		moved.setName("SD card");
		moved.setDirectory(tmp.newFolder("moved").getPath());
		task.transportInfo.setConfig(moved);

		assertEquals(moved.getDirectory(), task.transportInfo.toTransport().getPath());
	}

	@Test
	public void counterTwoKeepsTheTwoNewestBackups() throws Exception {
		BackupTask task = saveTask("Weekly", 4, 0x7f, 2);

		fireAlarm(task);
		// Three runs with a counter of two: after the third only the two newest folders remain,
		// and the oldest, remembered here, is gone.
		String first = backups()[0];
		nextSecond();
		fireAlarm(task);
		nextSecond();
		fireAlarm(task);

		String[] runs = backups();
		assertEquals(2, runs.length);
		assertFalse(Arrays.asList(runs).contains(first));
		assertEquals(400, BackupTask.load(cr, task.id).progressStatus);
	}

	@Test
	public void stopRequestEndsCancelled() throws Exception {
		// With a counter of one, a finished second run would leave only its own folder; the stop
		// below must keep the first.
		final BackupTask task = saveTask("Daily", 5, 0x7f, 1);
		fireAlarm(task);
		String first = backups()[0];
		nextSecond();

		// The user stops the run once every entity is written, while old backups are pruned.
		ContentObserver stopper = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				for (com.belsanor.backup.model.EntityType entity : task.getEntities(cr)) {
					if (entity.status != 400) {
						return;
					}
				}
				// As the execute screen's cancel writes it: the loaded row with the stop flag set.
				BackupTask shown = BackupTask.load(cr, task.id);
				shown.stopped = true;
				cr.update(shown.getUri(), shown.toValues(), null, null);
			}
		};
		// Registered after the first run so only the second is stopped, and removed before the
		// assertions so that later writes do not trigger it.
		cr.registerContentObserver(EntityTypeTable.CONTENT_URI, true, stopper);
		fireAlarm(task);
		cr.unregisterContentObserver(stopper);

		assertEquals(401, BackupTask.load(cr, task.id).progressStatus);
		assertEquals("Backup cancelled", title(notification()));
		assertTrue(Arrays.asList(backups()).contains(first));
	}

	@Test
	public void failingTransportEndsInErrorWithItsMessage() throws Exception {
		BackupTask task = saveTask("Nightly", 3, 0x7f, 2);
		// The card is unmounted only after the task is saved, so the transport fails during the
		// run. Its error text becomes the status message next to status 300, and no folder is
		// created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

		fireAlarm(task);

		BackupTask failed = BackupTask.load(cr, task.id);
		assertEquals(300, failed.progressStatus);
		assertEquals("Error: The SD card is not mounted...", failed.progressStatusMessage);
		assertEquals("Backup failed", title(notification()));
		assertEquals(0, backups().length);
	}

	@Test
	public void bootCompletedArmsTheAlarmOfTheNextScheduledTask() throws Exception {
		// Mask 0 sets no weekday, so this task must get no start time; the other two run every day
		// at 6 and 18.
		BackupTask unscheduled = saveTask("Manual", 1, 0, 2);
		BackupTask early = saveTask("Early", 6, 0x7f, 2);
		BackupTask late = saveTask("Late", 18, 0x7f, 2);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService(BackupInitService.class);

		assertEquals(0, BackupTask.load(cr, unscheduled.id).startTime);
		// The expected times come from the same scheduler call, so the test does not depend on the
		// time of day it runs.
		long earlyStart = AlarmScheduler.calculateNextRun(6, 0, new DaysOfWeek(0x7f)).getTimeInMillis();
		long lateStart = AlarmScheduler.calculateNextRun(18, 0, new DaysOfWeek(0x7f)).getTimeInMillis();
		assertEquals(earlyStart, BackupTask.load(cr, early.id).startTime);
		assertEquals(lateStart, BackupTask.load(cr, late.id).startTime);

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// A single alarm is set, for whichever task starts first. Reading the alarm takes it off
		// the shadow's list, so the null at the end proves no second alarm was set.
		assertEquals(Math.min(earlyStart, lateStart), alarm.triggerAtTime);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.belsanor.backup.action.ALARM", fired.getAction());
		assertEquals(earlyStart < lateStart ? early.id : late.id,
				fired.getLongExtra("com.belsanor.backup.TASK_ID", 0));
		assertEquals(null, alarms().getNextScheduledAlarm());
	}
}
