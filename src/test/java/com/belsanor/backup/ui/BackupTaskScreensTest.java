/*
 * Drives the task list, the progress screen, the task details and the saved restore configs as a
 * user would, under Robolectric. Each test first saves tasks or FTP configs through the content
 * provider, then opens screens and clicks rows, menus, popups and dialogs. Its checks cover the
 * intents started and the rows left in the provider. Backups run BackupService in place with
 * handleIntent, so a run is complete before the next line. The cancel test swaps in a
 * user-dictionary provider whose query runs a callback, so the user acts while the backup is still
 * reading.
 */
package com.belsanor.backup.ui;

import static com.belsanor.backup.ui.TaskScreenDriver.click;
import static com.belsanor.backup.ui.TaskScreenDriver.idle;
import static com.belsanor.backup.ui.TaskScreenDriver.waitFor;
import static com.belsanor.backup.ui.TaskScreenDriver.nextStarted;
import static com.belsanor.backup.ui.TaskScreenDriver.saveSdcardTask;
import static com.belsanor.backup.ui.TaskScreenDriver.start;
import static com.belsanor.backup.ui.TaskScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.FtpConfig;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.model.ConfigEntity;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.provider.TransportConfigTable;
import com.belsanor.backup.service.BackupService;

import host.TableProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The task list, the run and progress screen, the task details and the saved restore configs,
 * driven as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTaskScreensTest {

	/**
	 * Gives every test an empty backups folder, removed afterwards, so bucket files from one test
	 * never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set in setUp and used by every test and helper.
	 */
	private Application app;
	/**
	 * Reaches every provider Robolectric registered for the application, including the user
	 * dictionary.
	 */
	private ContentResolver cr;
	/**
	 * The folder every sdcard task in this class writes its buckets to.
	 */
	private File folder;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		TaskScreenDriver.setUpDevice();
		// Granted before any screen or service starts, since every backup here is written to
		// storage.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// One dictionary word gives each backup data to save, which is why DICTIONARY appears
		// among the saved entities.
		addWord("backup");
		folder = tmp.newFolder("backups");
	}

	@Test
	public void runFromTheListShowsTheResultAndRenamesTheBackup() throws Exception {
		// The numeric arguments go to saveSdcardTask unchanged; the task writes to folder.
		BackupTask task = saveSdcardTask("Nightly", 3, 0x7f, folder);
		// Without its transport type the list closes at once.
		assertTrue(((BackupTasksActivity) start(BackupTasksActivity.createIntent(app))).isFinishing());
		// tasksIntent carries the SDCARD transport type, so this list stays open, unlike the one
		// above.
		BackupTasksActivity list = start(tasksIntent());
		// row waits until the list holds exactly one row, then builds the view for the first
		// position.
		View row = row(list.getListView(), 1);
		assertEquals("Nightly", rowText(row, android.R.id.text1));
		// Only the presence of the second line is checked, not its wording.
		assertTrue(rowText(row, android.R.id.text2).length() > 0);

		// The tap passes the task's id as the item id, and the list asks for confirmation before
		// running.
		list.getListView().performItemClick(row, 0, task.id);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The shadow only records the service start; nothing runs until handleIntent below.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BackupService.class.getName(), service.getComponent().getClassName());
		assertEquals(task.id, service.getLongExtra("com.belsanor.backup.TASK_ID", 0));
		// nextStarted yields the next activity the list started, which is the progress screen.
		Intent next = nextStarted();
		assertEquals(BackupTaskExecuteActivity.class.getName(), next.getComponent().getClassName());
		// handleIntent runs the whole backup on this thread, so the progress screen opened next
		// sees the finished state.
		Robolectric.buildIntentService(BackupService.class, service).create().handleIntent();

		final BackupTaskExecuteActivity execute = start(next);
		assertEquals(app.getString(R.string.backup_finished), text(execute, R.id.backup_status));
		assertEquals(View.VISIBLE, execute.findViewById(R.id.backup_info_container).getVisibility());
		assertTrue(text(execute, R.id.backup_info_entities).contains(EntityType.DICTIONARY.getDisplayName(app)));
		ListView entities = execute.getListView();
		// The one entity row belongs to the dictionary; a finished entity shows its icon and hides
		// its spinner.
		View done = row(entities, 1);
		assertEquals(View.VISIBLE, done.findViewById(android.R.id.icon).getVisibility());
		assertEquals(View.GONE, done.findViewById(android.R.id.progress).getVisibility());

		// click finds the button by its string resource.
		click(execute, R.string.btn_rename);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.bucket_name)).setText("Before the trip");
		// The rename writes in the background; waitFor polls until the shown name changes.
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Before the trip".equals(text(execute, R.id.backup_info_name)));
		// The bucket folder is named by the reloaded task's progressPath, so backupinfo is read
		// straight from disk under folder.
		File info = new File(new File(folder, BackupTask.load(cr, task.id).progressPath), "backupinfo");
		// The unzipped text doubles as the failure message, so a failed check shows what the file
		// holds.
		assertTrue(unzip(info), unzip(info).contains("Before the trip"));
		// The button is usable again once the rename has finished.
		assertTrue(execute.findViewById(R.id.btn_rename).isEnabled());
	}

	@Test
	public void cancelFromTheProgressScreenStopsTheRunningBackup() throws Exception {
		BackupTask task = saveSdcardTask("Nightly", 3, 0x7f, folder);
		// Adds CONTACTS to the task, as the details test confirms, so the run has more than the
		// dictionary to read.
		task.resetEntity(cr, EntityType.CONTACTS, true);
		Intent intent = new Intent(app, BackupTaskExecuteActivity.class);
		intent.putExtra("com.belsanor.backup.TASK_ID", task.id);
		// The progress screen is opened by task id before any run, so it is already showing when
		// the cancel arrives.
		final BackupTaskExecuteActivity execute = start(intent);
		// Background goes back to the task list and hands over the transport type the list needs
		// to stay open.
		click(execute, R.string.btn_background);
		Intent background = shadowOf(execute).getNextStartedActivity();
		assertEquals(BackupTasksActivity.class.getName(), background.getComponent().getClassName());
		assertEquals("SDCARD", background.getStringExtra("TRANSPORT_TYPE"));

		// While the service reads the dictionary, the user cancels on the progress screen.
		Robolectric.setupContentProvider(SlowDictionary.class, "user_dictionary");
		// The newly registered provider replaces the one setUp wrote to, so the word is added
		// again for the run to read.
		addWord("backup");
		// The callback runs inside the provider's first query, while handleIntent below is still
		// mid-backup on this same thread.
		SlowDictionary.whileReading = () -> {
			// The task is marked active while it runs, then the user cancels through the menu and
			// confirms.
			assertTrue(BackupTask.load(cr, task.id).isActive());
			shadowOf(execute).clickMenuItem(R.id.menu_backup_cancel);
			idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// The stop flag is already stored in the provider before the service returns to its
			// loop.
			assertTrue(BackupTask.load(cr, task.id).stopped);
		};
		Robolectric.buildIntentService(BackupService.class, BackupService.newRunIntent(app, task.id)).create().handleIntent();
		// A null proves the query ran and the callback fired, so the asserts inside it were
		// reached.
		assertNull(SlowDictionary.whileReading);

		// The stored status after the cancelled run is checked as the number it is.
		assertEquals(401, BackupTask.load(cr, task.id).progressStatus);
		// The status text follows the stored state asynchronously, hence the polling.
		waitFor(() -> app.getString(R.string.backup_cancelled).equals(text(execute, R.id.backup_status)));
	}

	@Test
	public void detailsShowScheduleTransportPasswordAndData() throws Exception {
		// A different mask from the other tests; its value is passed as it stands.
		BackupTask task = saveSdcardTask("Nightly", 3, 1 | 4, folder);
		task.resetEntity(cr, EntityType.CONTACTS, true);
		task.password = "secret";
		// Saving the password makes the details screen show the encrypted marker.
		task.save(cr);
		Intent intent = new Intent(app, BackupTaskDetailActivity.class);
		intent.putExtra("com.belsanor.backup.TASK_ID", task.id);
		BackupTaskDetailActivity details = start(intent);

		// The expected weekdays come from the task's own toText, so the check does not depend on
		// fixed wording.
		assertEquals(task.daysOfWeek.toText(app), text(details, R.id.backup_task_weekdays));
		assertTrue(text(details, R.id.backup_task_time).length() > 0);
		// The transport title shows the name given to the saved task.
		assertEquals("Nightly", text(details, R.id.backup_task_transport_title));
		assertEquals(View.VISIBLE, details.findViewById(R.id.backup_task_encrypted).getVisibility());
		String entities = text(details, R.id.backup_task_entities);
		assertTrue(entities, entities.contains(EntityType.DICTIONARY.getDisplayName(app))
				&& entities.contains(EntityType.CONTACTS.getDisplayName(app)));
	}

	@Test
	public void editRenameAndDeleteFromTheContextMenu() throws Exception {
		BackupTask task = saveSdcardTask("Nightly", 3, 0x7f, folder);
		// A second task makes two rows; their order is not asserted, so the row holding Nightly is
		// found below.
		saveSdcardTask("Weekly", 5, 0x40, folder);
		BackupTasksActivity list = start(tasksIntent());
		row(list.getListView(), 2);
		// nightly is 0 if the first built row reads Nightly, else 1.
		int nightly = "Nightly".equals(rowText(list.getListView().getAdapter().getView(0, null, list.getListView()),
				android.R.id.text1)) ? 0 : 1;
		// Robolectric fills a managed dialog before creating its views; have it made once beforehand.
		list.showDialog(1);
		// Dismissed again so later dialogs are the latest ones the shadow reports.
		list.dismissDialog(1);

		// menuItem supplies the row position the activity reads from the context menu info.
		list.onContextItemSelected(menuItem(R.id.backup_tasks_menu_edit, nightly));
		// Edit opens the sdcard config screen for a result, carrying the task's id.
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(ConfigSdcardActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(task.id, edit.getLongExtra("com.belsanor.backup.TASK_ID", 0));

		list.onContextItemSelected(menuItem(R.id.backup_tasks_menu_rename, nightly));
		idle();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.bucket_name)).setText("Every night");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		BackupTask renamed = BackupTask.load(cr, task.id);
		// Rename changes both the task's display name and the name stored in its transport config.
		assertEquals("Every night", renamed.displayName);
		assertEquals("Every night", renamed.transportInfo.getConfig().getName());

		list.onContextItemSelected(menuItem(R.id.backup_tasks_menu_delete, nightly));
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(BackupTask.load(cr, task.id));
		// After the delete the list shrinks to the one remaining task.
		row(list.getListView(), 1);
	}

	@Test
	public void viewEditAndDeleteFromThePopup() throws Exception {
		BackupTask task = saveSdcardTask("Nightly", 3, 0x7f, folder);
		BackupTasksActivity list = start(tasksIntent());
		ListView listView = list.getListView();

		// row rebuilds the row view each time; popup children 1, 2 and 3 are view, edit and
		// delete.
		popupButton(row(listView, 1), 1).performClick();
		// View is a plain start; edit below is started for a result.
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(BackupTaskDetailActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(task.id, view.getLongExtra("com.belsanor.backup.TASK_ID", 0));

		popupButton(row(listView, 1), 2).performClick();
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(ConfigSdcardActivity.class.getName(), edit.getComponent().getClassName());

		popupButton(row(listView, 1), 3).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(BackupTask.load(cr, task.id));
	}

	@Test
	public void savedConfigsAreListedOpenedAddedEditedAndDeleted() throws Exception {
		// The Office id is kept to find its row and to check the delete.
		long office = saveFtpConfig("Office");
		saveFtpConfig("Home");
		TransportConfigsActivity configs = start(TransportType.FTP.createRestoreIntent(app, 2));
		ListView listView = configs.getListView();
		// Waits for both configs; Home, saved second, is the first row.
		View first = row(listView, 2);
		assertEquals("Home", rowText(first, android.R.id.text1));

		// A tap opens the bucket list of the config.
		listView.performItemClick(null, 1, office);
		Intent buckets = shadowOf(configs).getNextStartedActivity();
		assertEquals(BucketListActivity.class.getName(), buckets.getComponent().getClassName());
		// The opened config travels as a parcelable under the Operation key.
		AbstractConfig opened = buckets.getParcelableExtra("com.belsanor.backup.Operation");
		assertEquals("Office", opened.getName());

		click(configs, R.string.btn_add);
		Intent add = shadowOf(configs).getNextStartedActivityForResult().intent;
		// Add opens the same component the FTP type uses for creating a config.
		assertEquals(TransportType.FTP.createConfigIntent(app).getComponent(), add.getComponent());

		// Position 1 holds Office; its popup children 0, 1 and 2 open, edit and delete.
		View officeRow = listView.getAdapter().getView(1, null, listView);
		popupButton(officeRow, 0).performClick();
		buckets = shadowOf(configs).getNextStartedActivity();
		assertEquals(BucketListActivity.class.getName(), buckets.getComponent().getClassName());
		popupButton(officeRow, 1).performClick();
		Intent edit = shadowOf(configs).getNextStartedActivityForResult().intent;
		assertEquals(add.getComponent(), edit.getComponent());
		// Edit hands the config's id under the same key tasks use.
		assertEquals(office, edit.getLongExtra("com.belsanor.backup.TASK_ID", 0));

		popupButton(officeRow, 2).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The delete completes in the background; polling ends when the provider no longer has the
		// row.
		waitFor(() -> ConfigEntity.load(cr, office) == null);
	}

	@Test
	public void configScreenResultWithoutDataOpensNoBucketList() throws Exception {
		TransportTypesActivity types = start(TransportTypesActivity.createIntent(app, "restore"));
		// A successful result with no data must neither start a bucket list nor close the screen.
		types.onActivityResult(1, android.app.Activity.RESULT_OK, null);
		assertNull(shadowOf(types).getNextStartedActivity());
		assertTrue(!types.isFinishing());
	}

	// ----- the device's user dictionary, during whose reading the user acts

	public static class SlowDictionary extends TableProvider {
		/**
		 * Static because Robolectric creates the provider itself; a test sets it before the run.
		 */
		static Runnable whileReading;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			Runnable user = whileReading;
			// Cleared before running so it fires once, even if the callback itself triggers more
			// queries.
			whileReading = null;
			if (user != null) {
				user.run();
			}
			// The query is then answered as usual, so the backup goes on to the cancel check.
			return super.query(uri, projection, selection, args, order);
		}
	}

	/**
	 * Writes straight to the user dictionary's words table, the one the backups read.
	 */
	private void addWord(String word) {
		ContentValues values = new ContentValues();
		values.put("word", word);
		values.put("frequency", 200);
		cr.insert(Uri.parse("content://user_dictionary/words"), values);
	}

	// ----- screen access

	private Intent tasksIntent() {
		// SDCARD backup list intent; the number is passed unchanged.
		return TransportType.SDCARD.createBackupIntent(app, 1);
	}

	private static View row(final ListView list, final int count) throws Exception {
		// Waits for exactly count rows, then returns a fresh, unattached view of position 0, not a
		// displayed child.
		waitFor(() -> list.getCount() == count);
		return list.getAdapter().getView(0, null, list);
	}

	private static String rowText(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	/** Opens the row's "more" popup and returns its n-th icon button. */
	private View popupButton(View row, int n) {
		// The "more" button shows a popup; the latest popup window of the application is the one
		// it opened.
		row.findViewById(R.id.backup_task_more).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The popup's content children are its icon buttons in order, so n picks one by place.
		return ((ViewGroup) popup.getContentView()).getChildAt(n);
	}

	private static RoboMenuItem menuItem(int id, int position) {
		// Null view and id 0; the screens under test are expected to read only the position.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
		// RoboMenuItem is subclassed only to return this info from getMenuInfo.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	private long saveFtpConfig(String name) throws Exception {
		FtpConfig config = new FtpConfig();
		config.setName(name);
		config.setAddress("127.0.0.1");
		config.setDirectory("/");
		ConfigEntity entity = new ConfigEntity();
		entity.displayName = name;
		entity.setConfig(config);
		// Inserted through the provider without any screen; the new id is the last segment of the
		// returned URI.
		Uri uri = cr.insert(TransportConfigTable.CONTENT_URI, entity.toContentValues());
		return Long.parseLong(uri.getLastPathSegment());
	}

	private static String unzip(File file) throws Exception {
		// Only the first zip entry is read, which is where this test looks for the new name.
		try (InputStream in = new ZipInputStream(new FileInputStream(file))) {
			((ZipInputStream) in).getNextEntry();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the entry, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}
}
