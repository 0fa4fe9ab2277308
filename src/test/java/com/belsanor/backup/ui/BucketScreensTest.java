/*
 * Tests the bucket list of a config and a task's buckets tab on backups made by actually running
 * tasks. RestoreFixture saves tasks, runs them to write bucket folders, then opens the screens,
 * clicks rows and quick actions and waits for reloads. The checks cover row order and folder
 * navigation, and the password-then-rename path for an encrypted backup. Deleting, the FTP view
 * action, and the tab's switch to another folder by a browse result are checked too. The fixture
 * is rebuilt before every test, so backups never carry over.
 */
package com.belsanor.backup.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.request.BackupRequest;
import com.belsanor.backup.testing.FtpTestServer;
import com.belsanor.backup.transport.SdCardTransport;
import com.belsanor.backup.widget.PasswordDialog;
import com.belsanor.backup.widget.RenameDialog;

import host.TableProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The bucket list of a config and a task's buckets tab, on backups the app's BackupService made. */
@RunWith(RobolectricTestRunner.class)
public class BucketScreensTest {

	RestoreFixture fx;

	@Before
	public void setUp() {
		// The fixture is built around TableProvider, then device data is added so each backup has
		// something to save.
		fx = new RestoreFixture(TableProvider.class);
		fx.addDeviceData();
	}

	/**
	 * Builds each row view fresh from the adapter and collects its first text line.
	 */
	static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		}
		return titles;
	}

	static String dir(ListView list, int position) {
		// The bucket's folder name, which is what fx.backup returns.
		return ((BucketListItem) list.getAdapter().getItem(position)).bucket.getDir();
	}

	BackupMeta readInfo(File parent, String dir) throws Exception {
		// Reads the backup's meta straight from disk through an sdcard transport, independent of
		// any screen.
		SdCardTransport transport = new SdCardTransport(fx.sdcard(parent));
		transport.changeDirectory(dir);
		BackupMeta meta = new BackupMeta(fx.app);
		meta.load(transport);
		return meta;
	}

	@Test
	public void listShowsBackupsNewestFirstThenPlainFolders() throws Exception {
		long task = fx.saveTask(fx.sdcard(fx.folder), null, EntityType.SMS);
		String older = fx.backup(task);
		// The pause keeps the two backups more than a second apart, so newest-first order is
		// unambiguous.
		Thread.sleep(1100);
		String newer = fx.backup(task);
		// A plain folder with no backup inside, listed after the backups.
		new File(fx.folder, "photos").mkdir();

		BucketListActivity activity = fx.openBuckets(fx.sdcard(fx.folder));

		ListView list = activity.getListView();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(newer, dir(list, 0));
		assertEquals(older, dir(list, 1));
		assertEquals("photos", rows(list).get(2));
	}

	@Test
	public void openFoldersAndGoUp() throws Exception {
		// The backup is written two levels down, under archive and then old.
		File old = new File(fx.folder, "archive/old");
		old.mkdirs();
		String bucket = fx.backup(fx.saveTask(fx.sdcard(old), null, EntityType.SMS));
		BucketListActivity activity = fx.openBuckets(fx.sdcard(fx.folder));
		ListView list = activity.getListView();
		assertEquals(Arrays.asList("archive"), rows(list));

		// Opening archive shows an up row first, then old.
		click(activity, 0);
		assertEquals(Arrays.asList("..", "old"), rows(list));
		click(activity, 1);
		assertEquals("..", rows(list).get(0));
		// Inside old, the up row comes first and the backup is at position 1.
		assertEquals(bucket, dir(list, 1));
		click(activity, 0);
		assertEquals(Arrays.asList("..", "old"), rows(list));
		// Opening old and going up again returns the same rows as before.
		click(activity, 1);
		click(activity, 0);
		assertEquals(Arrays.asList("..", "old"), rows(list));
		click(activity, 0);
		assertEquals(Arrays.asList("archive"), rows(list));
	}

	static void click(BucketListActivity activity, int position) throws Exception {
		// Each click starts a reload, so the list is waited for before the next step.
		shadowOf(activity.getListView()).performItemClick(position);
		RestoreFixture.waitForList(activity);
	}

	@Test
	public void renameEncryptedBackupRewritesItsBackupinfo() throws Exception {
		// A password makes the backup encrypted, so renaming asks for it first.
		String bucket = fx.backup(fx.saveTask(fx.sdcard(fx.folder), "s3cret", EntityType.SMS));
		BucketListActivity activity = fx.openBuckets(fx.sdcard(fx.folder));

		// Row 0, quick action 2: rename, which opens the password dialog.
		fx.quickAction(activity, 0, 2);
		Dialog password = ShadowDialog.getLatestDialog();
		assertTrue(password instanceof PasswordDialog);
		RestoreFixture.enterPassword(password, "s3cret");
		// The correct password leads straight to the rename dialog.
		RenameDialog rename = (RenameDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.bucket_name)).setText("Before the trip");
		RestoreFixture.pressOk(rename);
		RestoreFixture.waitForList(activity);
		TaskScreenDriver.waitFor(() -> activity.getListView().getAdapter().getCount() == 1);

		// The new name is checked in the rewritten backupinfo on disk and in the list row.
		assertEquals("Before the trip", readInfo(fx.folder, bucket).getName());
		assertEquals(Arrays.asList("Before the trip"), rows(activity.getListView()));
	}

	@Test
	public void deleteRemovesTheBackupFolder() throws Exception {
		String bucket = fx.backup(fx.saveTask(fx.sdcard(fx.folder), null, EntityType.SMS));
		BucketListActivity activity = fx.openBuckets(fx.sdcard(fx.folder));

		// Quick action 3 deletes; the confirmation dialog must be accepted.
		fx.quickAction(activity, 0, 3);
		RestoreFixture.pressOk(ShadowDialog.getLatestDialog());
		TaskScreenDriver.waitFor(() -> !new File(fx.folder, bucket).exists());
		// the reload starts once the delete task has reported back
		TaskScreenDriver.waitFor(() -> activity.getListView().getAdapter().getCount() == 0);
		// Waits for the reload to finish, so the empty count is the final one.
		RestoreFixture.waitForList(activity);
		assertEquals(0, activity.getListView().getAdapter().getCount());
	}

	@Test
	public void viewOnFtpStartsTheEntityListWithAnEmptyRequest() throws Exception {
		FtpTestServer server = new FtpTestServer();
		try {
			// The FTP test server serves as the target of both the task and the bucket list.
			String bucket = fx.backup(fx.saveTask(RestoreFixture.ftp(server), null, EntityType.SMS));
			BucketListActivity activity = fx.openBuckets(RestoreFixture.ftp(server));
			assertEquals(bucket, dir(activity.getListView(), 0));
			// the listing logs out when it is done
			TaskScreenDriver.waitFor(() -> server.openSessions() == 0);

			// Quick action 1 views the bucket by starting the entity list with an empty item
			// request.
			fx.quickAction(activity, 0, 1);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(BucketEntityListActivity.class.getName(), next.getComponent().getClassName());
			BackupRequest request = next.getParcelableExtra("com.belsanor.backup.ACTION");
			assertEquals(bucket, request.getBucketName());
			assertTrue(request.getItems().isEmpty());
			AbstractConfig config = next.getParcelableExtra("com.belsanor.backup.CONFIG");
			// The config passed on carries the server's port, so the entity list would reach the
			// same server.
			assertEquals(server.getPort(), ((com.belsanor.backup.config.FtpConfig) config).getPort());
		} finally {
			// Stops the server even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void taskBucketsTabListsThatTasksBackups() throws Exception {
		// other lies inside the task's folder and gets a backup from another task, which the tab
		// must leave out.
		File other = new File(fx.folder, "other");
		other.mkdirs();
		long task = fx.saveTask(fx.sdcard(fx.folder), null, EntityType.SMS);
		String first = fx.backup(task);
		Thread.sleep(1100);
		String second = fx.backup(task);
		String otherBackup = fx.backup(fx.saveTask(fx.sdcard(other), null, EntityType.SMS));

		Intent tab = new Intent(fx.app, BucketsActivity.class).addCategory(Intent.CATEGORY_TAB)
				.putExtra("com.belsanor.backup.TASK_ID", task);
		ActivityController<BucketsActivity> screen = Robolectric.buildActivity(BucketsActivity.class, tab).setup();
		final BucketsActivity activity = screen.get();
		// The tab lists in the background; polling ends once rows appear.
		TaskScreenDriver.waitFor(() -> activity.getListView().getAdapter().getCount() > 0);

		ListView list = activity.getListView();
		// Only this task's two backups, newest first.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(second, ((BackupMeta) list.getAdapter().getItem(0)).getDir());
		assertEquals(first, ((BackupMeta) list.getAdapter().getItem(1)).getDir());

		shadowOf(list).performItemClick(0);
		// Tapping a backup asks for confirmation, then starts the restore with that bucket and the
		// task's entities.
		RestoreFixture.pressOk(ShadowDialog.getLatestDialog());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RestoreActivity.class.getName(), next.getComponent().getClassName());
		BackupRequest request = next.getParcelableExtra("com.belsanor.backup.ACTION");
		assertEquals(second, request.getBucketName());
		assertEquals(Arrays.asList(EntityType.SMS), request.getItems());

		// "Folder": the user picks the other folder; the tab then lists and restores its backup.
		TaskScreenDriver.click(activity, R.string.buckets_find);
		// Folder opens the browse screen for a result.
		Intent browse = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Pausing, delivering the result and resuming follow the lifecycle of returning from the
		// browse screen.
		screen.pause();
		shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("com.belsanor.backup.Path", other.getPath()));
		screen.resume();
		TaskScreenDriver.waitFor(() -> activity.getListView().getAdapter().getCount() > 0);
		list = activity.getListView();
		// Listed again from the picked folder, the tab now shows only the other task's backup.
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		RestoreFixture.pressOk(ShadowDialog.getLatestDialog());
		next = shadowOf(activity).getNextStartedActivity();
		// Restoring from it names the other backup's bucket.
		assertEquals(otherBackup, ((BackupRequest) next.getParcelableExtra("com.belsanor.backup.ACTION")).getBucketName());
	}
}
