/*
 * Drives the restore screens under Robolectric. Each test makes a real backup through the
 * RestoreFixture and usually wipes the device data. It then walks from the bucket list, through
 * the entity list or the password dialog, to RestoreActivity, and checks both the screens and the
 * restored rows. GatedProvider serves the SMS store so a test can hold a restore in the middle of
 * a write. Its static gate is reset before each test and opened after it, so no worker thread
 * stays blocked into the next test. openEntities, confirmRestore and runRestore are called in that
 * order, each handing on the next screen.
 */
package com.belsanor.backup.ui;

import static com.belsanor.backup.ui.TaskScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.entity.BackupHandler;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.request.BackupRequest;
import com.belsanor.backup.testing.FtpTestServer;

import host.TableProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** Choosing the data of a backup the app's BackupService made and restoring it with progress. */
@RunWith(RobolectricTestRunner.class)
public class RestoreScreensTest {

	/** The SMS store; a restore into it waits at the gate while one is set. */
	public static class GatedProvider extends TableProvider {
		/**
		 * Set by a test just before the restore screen starts; null lets every write straight
		 * through. It is volatile because the restore writes on a background thread, which must
		 * see the latch the test thread stores.
		 */
		static volatile CountDownLatch gate;
		/**
		 * Counted down when a write reaches a set gate, so the test knows the restore is inside
		 * the provider before it acts.
		 */
		static final CountDownLatch entered = new CountDownLatch(1);

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Single inserts go through the gate.
			pass();
			return super.insert(uri, values);
		}

		@Override
		public int bulkInsert(Uri uri, ContentValues[] values) {
			// Bulk inserts go through the same gate, so the hold works whichever insert the
			// restore uses.
			pass();
			return super.bulkInsert(uri, values);
		}

		private static void pass() {
			// With no gate set, pass returns at once and the write goes ahead.
			if (gate != null) {
				entered.countDown();
				try {
					// Blocks the writing thread until the test counts the gate down; openTheGate
					// does so after every test.
					gate.await();
				} catch (InterruptedException e) {
					// the restore was cancelled; the row is still written
				}
			}
		}
	}

	RestoreFixture fx;

	@Before
	public void setUp() {
		// Cleared before the fixture writes its own sample data and backups, so those writes are
		// never held.
		GatedProvider.gate = null;
		// The fixture is handed the gated provider class, so the SMS writes of a restore pass
		// through pass().
		fx = new RestoreFixture(GatedProvider.class);
		// Puts on the device the sample rows that the backups below copy.
		fx.addDeviceData();
	}

	@After
	public void openTheGate() {
		// Releases a restore that is still held, so its thread can finish instead of waiting
		// forever after the test.
		if (GatedProvider.gate != null) {
			GatedProvider.gate.countDown();
		}
	}

	/** The bucket list's "view" action, then the entity list it starts, loaded. */
	BucketEntityListActivity openEntities(AbstractConfig config) throws Exception {
		BucketListActivity buckets = fx.openBuckets(config);
		fx.quickAction(buckets, 0, 1);
		// Robolectric records a started activity instead of launching it, so the entity list is
		// built from the intent the bucket list asked for.
		final BucketEntityListActivity activity = Robolectric.buildActivity(BucketEntityListActivity.class,
				shadowOf(buckets).getNextStartedActivity()).setup().get();
		// The entity list loads in the background and hides the title's refresh spinner when it is
		// done. Without this wait, checks on the adapter would race the load.
		TaskScreenDriver.waitFor(() -> activity.findViewById(R.id.title_refresh_progress).getVisibility() != View.VISIBLE);
		return activity;
	}

	/**
	 * Finds the adapter position of the handler of the given type, because no list order is
	 * assumed. It fails the test if that type is not listed.
	 */
	static int row(BucketEntityListActivity activity, EntityType type) {
		for (int i = 0; i < activity.adapter.getCount(); i++) {
			if (((BackupHandler) activity.adapter.getItem(i)).getType() == type) {
				return i;
			}
		}
		throw new AssertionError(type + " not listed");
	}

	/** Presses Restore, confirms, and returns the restore screen's intent. */
	static Intent confirmRestore(BucketEntityListActivity activity) {
		// Restore is followed by a confirmation dialog. Accepting it finishes the entity list and
		// starts the restore screen.
		activity.findViewById(R.id.btn_restore).performClick();
		RestoreFixture.pressOk(ShadowDialog.getLatestDialog());
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	static RestoreActivity runRestore(Intent intent) throws Exception {
		// Checks that the intent targets RestoreActivity before building it, so a wrong start
		// fails here with both class names shown.
		assertEquals(RestoreActivity.class.getName(), intent.getComponent().getClassName());
		final RestoreActivity activity = Robolectric.buildActivity(RestoreActivity.class, intent).setup().get();
		// OK becomes visible only once the restore has ended, whether it finished, was cancelled
		// or failed, so this waits out the background work.
		TaskScreenDriver.waitFor(() -> activity.findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE);
		return activity;
	}

	@Test
	public void selectTwoTypesRestoresThemAndListsThem() throws Exception {
		// Three types are backed up but only two are picked. The call log stays out, as the empty
		// CALLS column and the summary checks below show.
		fx.backup(fx.saveTask(fx.sdcard(fx.folder), null, EntityType.SMS, EntityType.DICTIONARY, EntityType.CALL_LOG));
		fx.clearDeviceData();
		BucketEntityListActivity entities = openEntities(fx.sdcard(fx.folder));
		assertEquals(3, entities.adapter.getCount());
		// With no row checked, Restore is disabled; checking two rows enables it.
		assertFalse(entities.findViewById(R.id.btn_restore).isEnabled());

		ListView list = entities.getListView();
		shadowOf(list).performItemClick(row(entities, EntityType.SMS));
		shadowOf(list).performItemClick(row(entities, EntityType.DICTIONARY));
		assertTrue(entities.findViewById(R.id.btn_restore).isEnabled());
		RestoreActivity restore = runRestore(confirmRestore(entities));

		assertEquals(fx.app.getString(R.string.restore_finished), text(restore, R.id.restore_status));
		// The restore screen lists just the two chosen types, and both are checked.
		assertEquals(2, restore.getListView().getCount());
		assertTrue(restore.getListView().isItemChecked(0) && restore.getListView().isItemChecked(1));
		assertEquals(Arrays.asList("see you at noon"), fx.column(RestoreFixture.SMS, "body"));
		assertEquals(Arrays.asList("belsanor"), fx.column(RestoreFixture.WORDS, "word"));
		assertTrue(fx.column(RestoreFixture.CALLS, "number").isEmpty());
		// the media rescan is asked of the scanner; the host refuses a MEDIA_MOUNTED broadcast from an app
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(Environment.getExternalStorageDirectory().getPath()));
		for (Intent sent : shadowOf(fx.app).getBroadcastIntents()) {
			assertFalse(Intent.ACTION_MEDIA_MOUNTED.equals(sent.getAction()));
		}
		// The summary names the restored types and leaves out the call log, even though the backup
		// holds it.
		String summary = text(restore, R.id.backup_info_entities);
		assertTrue(summary, summary.contains(EntityType.SMS.getDisplayName(fx.app)));
		assertTrue(summary, summary.contains(EntityType.DICTIONARY.getDisplayName(fx.app)));
		assertFalse(summary, summary.contains(EntityType.CALL_LOG.getDisplayName(fx.app)));
	}

	@Test
	public void checkAllOnFtpRestoresEveryType() throws Exception {
		FtpTestServer server = new FtpTestServer();
		try {
			// The backup goes over FTP to the test server. The finally block stops the server even
			// when an assertion fails.
			fx.backup(fx.saveTask(RestoreFixture.ftp(server), null, EntityType.SMS, EntityType.DICTIONARY));
			fx.clearDeviceData();
			BucketEntityListActivity entities = openEntities(RestoreFixture.ftp(server));

			// The all-off title button checks every row, and the title then shows the check-all-on
			// button in its place.
			entities.findViewById(R.id.btn_title_check_all_off).performClick();
			assertEquals(View.VISIBLE, entities.findViewById(R.id.btn_title_check_all_on).getVisibility());
			Intent next = confirmRestore(entities);
			// The request parcelled into the restore intent carries one item per backed-up type,
			// here two.
			BackupRequest request = next.getParcelableExtra("com.belsanor.backup.ACTION");
			assertEquals(2, request.getItems().size());
			RestoreActivity restore = runRestore(next);

			assertEquals(fx.app.getString(R.string.restore_finished), text(restore, R.id.restore_status));
			assertEquals(Arrays.asList("see you at noon"), fx.column(RestoreFixture.SMS, "body"));
			assertEquals(Arrays.asList("belsanor"), fx.column(RestoreFixture.WORDS, "word"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Writes a few bytes to the apk file and builds a PackageInfo whose source directories point
	 * at it, with the given name and label. The package manager can then report an app whose file
	 * the backup copies.
	 */
	static PackageInfo app(File apk, String name, String label) throws Exception {
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(("apk of " + name).getBytes("UTF-8"));
		}
		PackageInfo pi = new PackageInfo();
		pi.packageName = name;
		pi.versionCode = 3;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = name;
		pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk.getPath();
		pi.applicationInfo.nonLocalizedLabel = label;
		return pi;
	}

	@Test
	public void pickOneApkOfTwoRestoresAndOffersOnlyIt() throws Exception {
		File apps = new File(fx.app.getFilesDir(), "app");
		apps.mkdirs();
		PackageInfo alpha = app(new File(apps, "alpha.apk"), "org.example.alpha", "Alpha");
		PackageInfo beta = app(new File(apps, "beta.apk"), "org.example.beta", "Beta");
		// Both apps are installed before the backup, so APPLICATIONS has two apks to save.
		shadowOf(fx.app.getPackageManager()).installPackage(alpha);
		shadowOf(fx.app.getPackageManager()).installPackage(beta);
		fx.backup(fx.saveTask(fx.sdcard(fx.folder), null, EntityType.APPLICATIONS, EntityType.SMS));
		// the backup is restored on a device without the two applications
		shadowOf(fx.app.getPackageManager()).deletePackage(alpha.packageName);
		shadowOf(fx.app.getPackageManager()).deletePackage(beta.packageName);
		File restored = new File(Environment.getExternalStorageDirectory(), "restored_apks");
		// The restore writes apks under restored_apks. Registering archive info for those paths
		// lets the package manager read back what the restore writes.
		shadowOf(fx.app.getPackageManager()).setPackageArchiveInfo(new File(restored, "alpha.apk").getPath(), alpha);
		shadowOf(fx.app.getPackageManager()).setPackageArchiveInfo(new File(restored, "beta.apk").getPath(), beta);

		BucketEntityListActivity entities = openEntities(fx.sdcard(fx.folder));
		shadowOf(entities.getListView()).performItemClick(row(entities, EntityType.APPLICATIONS));
		// Checking APPLICATIONS opens the apk picker for a result, instead of only checking the
		// row.
		Intent pick = shadowOf(entities).getNextStartedActivityForResult().intent;
		ApkListActivity picker = Robolectric.buildActivity(ApkListActivity.class, pick).setup().get();
		ListView apks = picker.getListView();
		assertEquals(2, apks.getAdapter().getCount());
		// The picker's row order is not assumed, so the row labelled Alpha is found first.
		int alphaRow = "Alpha".equals(((com.belsanor.backup.entity.AppInfo) apks.getAdapter().getItem(0)).getLabel()) ? 0 : 1;
		shadowOf(apks).performItemClick(alphaRow);
		picker.findViewById(android.R.id.button1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Handing the picker's result back to the entity list is what checks the APPLICATIONS row.
		shadowOf(entities).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertTrue(entities.getListView().isItemChecked(row(entities, EntityType.APPLICATIONS)));

		RestoreActivity restore = runRestore(confirmRestore(entities));

		assertEquals(fx.app.getString(R.string.restore_finished), text(restore, R.id.restore_status));
		// Only the picked apk is written out, and the install offer that follows names it.
		assertEquals(Collections.singletonList("alpha.apk"), Arrays.asList(restored.list()));
		String offer = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(offer, offer.contains("org.example.alpha"));
	}

	@Test
	public void encryptedBackupRefusesWrongPasswordAndRestoresWithTheRightOne() throws Exception {
		// The backup is encrypted, so choosing its bucket asks for a password first.
		fx.backup(fx.saveTask(fx.sdcard(fx.folder), "s3cret", EntityType.SMS, EntityType.DICTIONARY));
		fx.clearDeviceData();
		BucketListActivity buckets = fx.openBuckets(fx.sdcard(fx.folder));
		ListView list = buckets.getListView();

		shadowOf(list).performItemClick(0);
		RestoreFixture.enterPassword(ShadowDialog.getLatestDialog(), "wrong");
		RestoreFixture.pressOk(ShadowDialog.getLatestDialog());
		// A wrong password only shows a toast; no restore screen is started.
		assertEquals(fx.app.getString(R.string.error_password_bad), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(buckets).getNextStartedActivity());

		shadowOf(list).performItemClick(0);
		RestoreFixture.enterPassword(ShadowDialog.getLatestDialog(), "s3cret");
		RestoreFixture.pressOk(ShadowDialog.getLatestDialog());
		RestoreActivity restore = runRestore(shadowOf(buckets).getNextStartedActivity());

		assertEquals(fx.app.getString(R.string.restore_finished), text(restore, R.id.restore_status));
		assertEquals(Arrays.asList("see you at noon"), fx.column(RestoreFixture.SMS, "body"));
		assertEquals(Arrays.asList("belsanor"), fx.column(RestoreFixture.WORDS, "word"));
	}

	@Test
	public void cancelFromTheMenuStopsTheRestore() throws Exception {
		fx.backup(fx.saveTask(fx.sdcard(fx.folder), null, EntityType.SMS, EntityType.DICTIONARY));
		fx.clearDeviceData();
		BucketListActivity buckets = fx.openBuckets(fx.sdcard(fx.folder));
		shadowOf(buckets.getListView()).performItemClick(0);
		RestoreFixture.pressOk(ShadowDialog.getLatestDialog());
		// The gate is set after the fixture's writes and before the restore screen starts, so the
		// restore's first SMS write is the one held.
		GatedProvider.gate = new CountDownLatch(1);
		final RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class,
				shadowOf(buckets).getNextStartedActivity()).setup().get();
		// Waits until a write is blocked inside the provider, so the cancel below lands while the
		// restore is running.
		TaskScreenDriver.waitFor(() -> GatedProvider.entered.getCount() == 0);

		shadowOf(restore).clickMenuItem(R.id.menu_restore_cancel);
		RestoreFixture.pressOk(ShadowDialog.getLatestDialog());
		// Lets the held write finish after the cancel is confirmed. The restore then ends in the
		// cancelled state.
		GatedProvider.gate.countDown();
		TaskScreenDriver.waitFor(() -> restore.findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE);

		assertEquals(fx.app.getString(R.string.restore_cancelled), text(restore, R.id.restore_status));
		// After a cancel, the block with the backup's details is hidden.
		assertEquals(View.GONE, restore.findViewById(R.id.backup_info_container).getVisibility());
	}

	@Test
	public void declinedCancelIsNotAskedAgainOnReturn() throws Exception {
		fx.backup(fx.saveTask(fx.sdcard(fx.folder), null, EntityType.SMS));
		fx.clearDeviceData();
		BucketListActivity buckets = fx.openBuckets(fx.sdcard(fx.folder));
		shadowOf(buckets.getListView()).performItemClick(0);
		RestoreFixture.pressOk(ShadowDialog.getLatestDialog());
		GatedProvider.gate = new CountDownLatch(1);
		ActivityController<RestoreActivity> screen = Robolectric.buildActivity(RestoreActivity.class,
				shadowOf(buckets).getNextStartedActivity()).setup();
		final RestoreActivity restore = screen.get();

		shadowOf(restore).clickMenuItem(R.id.menu_restore_cancel);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Declining the cancel lets the restore run on to the finished state once the gate opens.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		GatedProvider.gate.countDown();
		TaskScreenDriver.waitFor(() -> restore.findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE);
		assertEquals(fx.app.getString(R.string.restore_finished), text(restore, R.id.restore_status));

		// The user leaves the screen and comes back to the finished restore.
		screen.pause().stop().restart().start().resume();
		TaskScreenDriver.idle();
		assertFalse(confirm.isShowing());
	}

	@Test
	public void missingEntityFolderReportsTheFailure() throws Exception {
		// backup returns the bucket's folder name, which is used to find the SMS folder inside it.
		String bucket = fx.backup(fx.saveTask(fx.sdcard(fx.folder), null, EntityType.SMS));
		File entity = new File(new File(fx.folder, bucket), EntityType.SMS.getName(fx.app));
		// The files go first because File.delete removes a directory only when it is empty; the
		// assertion below depends on that.
		for (File f : entity.listFiles()) {
			f.delete();
		}
		assertTrue(entity.delete());
		BucketListActivity buckets = fx.openBuckets(fx.sdcard(fx.folder));
		shadowOf(buckets.getListView()).performItemClick(0);
		RestoreFixture.pressOk(ShadowDialog.getLatestDialog());

		RestoreActivity restore = runRestore(shadowOf(buckets).getNextStartedActivity());

		assertEquals(fx.app.getString(R.string.restore_failure), text(restore, R.id.restore_status));
		// A failed restore hides the success icon.
		assertEquals(View.GONE, restore.findViewById(R.id.backup_icon_success).getVisibility());
		// The device keeps its messages.
		assertEquals(Arrays.asList("see you at noon"), fx.column(RestoreFixture.SMS, "body"));
	}

	@Test
	public void screensStartedWithoutTheirRequestClose() {
		// a screen that finishes in onCreate goes straight to onDestroy
		Intent bare = new Intent();
		// Without a request in the intent, each screen finishes during onCreate. destroy is called
		// straight away to match how such a screen leaves, as the comment above says.
		assertTrue(Robolectric.buildActivity(BucketEntityListActivity.class, bare).create().destroy().get().isFinishing());
		assertTrue(Robolectric.buildActivity(ApkListActivity.class, bare).create().destroy().get().isFinishing());
		assertTrue(Robolectric.buildActivity(RestoreActivity.class, bare).create().destroy().get().isFinishing());
	}
}
