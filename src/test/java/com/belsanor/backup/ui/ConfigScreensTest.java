/*
 * Drives the location config screens under Robolectric against an FTP server started fresh for
 * each test. Each test fills in fields, presses buttons found by their label and, when a screen
 * asks for a folder, runs the folder browser and hands its result back. It then reads what was
 * stored, either the saved task through the content resolver or the config returned to the types
 * screen. Connection checks finish asynchronously, so every step after a click waits with waitFor
 * for the screen to finish or for a toast. The private helpers below chain these steps in a fixed
 * order: fill, OK, browse, OK, inspect.
 */
package com.belsanor.backup.ui;

import static com.belsanor.backup.ui.TaskScreenDriver.type;
import static com.belsanor.backup.ui.TaskScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.DropboxConfig;
import com.belsanor.backup.config.FtpConfig;
import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.provider.EntityTypeTable;
import com.belsanor.backup.provider.TransportConfigTable;
import com.belsanor.backup.testing.FtpTestServer;
import com.belsanor.backup.transport.ConnectionListener;
import com.belsanor.backup.transport.ConnectionTestTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest {

	static {
		// A crash report must not leave this machine: its mail goes to a closed loopback port.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "9");
	}

	/**
	 * Created in setUp and stopped in tearDown, so each test has its own server instance; tests
	 * always read the port from it rather than using a fixed number.
	 */
	private FtpTestServer ftp;

	@Before
	public void setUp() throws Exception {
		ftp = new FtpTestServer();
	}

	@After
	public void tearDown() {
		// Runs after every test, failed or not, so no server outlives its test.
		ftp.stop();
	}

	@Test
	public void ftpTaskConfigBrowsesChecksAndSavesTask() throws Exception {
		// Builds the intent the app uses to add an FTP location; setup() then takes the screen
		// through create, start and resume before any typing.
		Intent add = TransportType.FTP.createAddIntent(RuntimeEnvironment.getApplication(), 0);
		ConfigFtpActivity screen = Robolectric.buildActivity(ConfigFtpActivity.class, add).setup().get();
		type(screen, R.id.txt_ftp_address, FtpTestServer.HOST);
		type(screen, R.id.txt_ftp_port, String.valueOf(ftp.getPort()));
		type(screen, R.id.txt_ftp_user, FtpTestServer.USER);
		type(screen, R.id.txt_ftp_pwd, FtpTestServer.PASSWORD);
		((CheckBox) screen.findViewById(R.id.txt_ftp_passivemode)).setChecked(true);
		// click idles the main looper, so the browser start request made by this press is already
		// recorded when it is read below.
		click(screen, screen.getString(R.string.config_button_ok));

		// A new location has no folder yet: the browser opens first.
		Intent browse = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
		final BrowseActivity browser = Robolectric.buildActivity(BrowseActivity.class, browse).setup().get();
		// The browser lists the server asynchronously; a non-null currentPath means its first
		// listing has arrived and the select button acts on it.
		waitFor(() -> browser.currentPath != null);
		browser.findViewById(R.id.btn_select_path).performClick();
		assertTrue(browser.isFinishing());
		// Selecting before entering any folder hands back the server root, "/", under the Path
		// extra.
		assertEquals("/", shadowOf(browser).getResultIntent().getStringExtra("com.belsanor.backup.Path"));
		// Delivers the browser's result code and intent to the config screen as onActivityResult
		// would, which fills in the chosen directory before the second OK.
		shadowOf(screen).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

		click(screen, screen.getString(R.string.config_button_ok));
		// With a folder set, OK runs the connection check in the background; the screen finishes
		// only after the check passed, so the wait must come before reading the next intent.
		waitFor(() -> screen.isFinishing());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ConfigEntityActivity.class.getName(), next.getComponent().getClassName());
		// Loads the task back by the id the next screen was given, so the asserts check what was
		// stored, not what the screen's fields show.
		BackupTask task = BackupTask.load(screen.getContentResolver(), next.getLongExtra("com.belsanor.backup.TASK_ID", 0));
		FtpConfig saved = (FtpConfig) task.transportInfo.getConfig();
		assertEquals(FtpTestServer.HOST, saved.getAddress());
		assertEquals(ftp.getPort(), saved.getPort());
		assertEquals(FtpTestServer.PASSWORD, saved.getPassword());
		assertEquals("/", saved.getDirectory());
		// the check's probe folder is gone again
		assertEquals(0, ftp.getHome().list().length);
	}

	@Test
	public void ftpRestoreConfigRefusesEmptyHostReportsWrongPasswordThenOpensItsBuckets() throws Exception {
		// Opens the transport list in restore mode; pick then clicks the FTP row and returns the
		// intent of the config screen it started for a result.
		TransportTypesActivity types = Robolectric.buildActivity(TransportTypesActivity.class,
				TransportTypesActivity.createIntent(RuntimeEnvironment.getApplication(), "restore")).setup().get();
		Intent edit = pick(types, TransportType.FTP);
		TransportConfigFtpActivity screen = Robolectric.buildActivity(TransportConfigFtpActivity.class, edit).setup().get();

		// OK on an empty form must stop at validation: the address field carries the error text
		// and the screen stays open, with no check started.
		click(screen, screen.getString(R.string.config_button_ok));
		assertEquals(screen.getString(R.string.error_location_address_empty),
				String.valueOf(((TextView) screen.findViewById(R.id.txt_ftp_address)).getError()));
		assertFalse(screen.isFinishing());

		type(screen, R.id.txt_ftp_address, FtpTestServer.HOST);
		type(screen, R.id.txt_ftp_port, String.valueOf(ftp.getPort()));
		type(screen, R.id.txt_ftp_user, FtpTestServer.USER);
		// A wrong password passes validation and reaches the server, so the refusal arrives later
		// as a toast, not as a field error; the wait polls for that exact message.
		type(screen, R.id.txt_ftp_pwd, "wrong");
		click(screen, screen.getString(R.string.config_button_ok));
		final String refused = screen.getString(R.string.ftptransport_username_or_password_wrong);
		waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		// A failed check stores no transport config, so the table is still empty.
		assertEquals(0, rows(TransportConfigTable.CONTENT_URI));

		type(screen, R.id.txt_ftp_pwd, FtpTestServer.PASSWORD);
		click(screen, screen.getString(R.string.config_button_ok));
		waitFor(() -> screen.isFinishing());
		// After one failed and one passing check exactly one row exists, so only the passing
		// attempt was stored.
		assertEquals(1, rows(TransportConfigTable.CONTENT_URI));
		// openBuckets asserts the screen returned RESULT_OK with its config and that the types
		// screen then opens the bucket list for that config.
		FtpConfig returned = (FtpConfig) openBuckets(types, edit, screen);
		assertEquals(FtpTestServer.HOST, returned.getAddress());
		assertEquals(FtpTestServer.PASSWORD, returned.getPassword());
	}

	@Test
	public void dropboxRestoreConfigIsSavedAndOpensItsBuckets() throws Exception {
		// Calls BrowseScreenTest.dropboxHome before any Dropbox check, as every Dropbox test here
		// does; its returned folder is not needed in this test.
		BrowseScreenTest.dropboxHome();
		TransportTypesActivity types = Robolectric.buildActivity(TransportTypesActivity.class,
				TransportTypesActivity.createIntent(RuntimeEnvironment.getApplication(), "restore")).setup().get();
		Intent edit = pick(types, TransportType.DROPBOX);
		TransportConfigDropboxActivity screen = Robolectric.buildActivity(TransportConfigDropboxActivity.class, edit).setup().get();
		type(screen, R.id.txt_location_username, "user@example.com");
		type(screen, R.id.txt_location_password, "secret");
		click(screen, screen.getString(R.string.config_button_ok));
		// No folder is browsed here: after OK the restore config screen goes straight to the check
		// and finishes once it passes.
		waitFor(() -> screen.isFinishing());
		assertEquals(1, rows(TransportConfigTable.CONTENT_URI));
		DropboxConfig returned = (DropboxConfig) openBuckets(types, edit, screen);
		assertEquals("user@example.com", returned.getUsername());
	}

	@Test
	public void sdcardTaskConfigPicksFolderAndSavesTaskAndRestoreChecksAtOnce() throws Exception {
		// The folder the browser will be asked to pick; its path is what the text field and the
		// saved task must show.
		File folder = new File(Environment.getExternalStorageDirectory(), "backups");
		folder.mkdirs();
		Intent add = TransportType.SDCARD.createAddIntent(RuntimeEnvironment.getApplication(), 0);
		ConfigSdcardActivity screen = Robolectric.buildActivity(ConfigSdcardActivity.class, add).setup().get();
		type(screen, R.id.txt_name, "Card");
		// With the card reported removed, Browse only shows a toast; the null next activity proves
		// no browser was started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.findViewById(R.id.btn_browse).performClick();
		assertEquals(screen.getString(R.string.sdcardtransport_sdcard_is_not_mounted), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen.findViewById(R.id.btn_browse).performClick();
		// pickFolder takes the browser intent started by this press, opens "backups" and feeds the
		// picked path back into the screen.
		pickFolder(screen, "backups");
		assertEquals(folder.getPath(), ((TextView) screen.findViewById(R.id.txt_sdcard_path)).getText().toString());

		click(screen, screen.getString(R.string.config_button_ok));
		// savedTask waits for the check, asserts the next screen is ConfigEntityActivity and loads
		// the task by the id handed to it.
		BackupTask task = savedTask(screen, ConfigEntityActivity.class);
		assertEquals("Card", task.displayName);
		assertEquals(folder.getPath(), task.transportInfo.getConfig().getDirectory());

		// A restore from the card checks its root at once and opens the backups of the saved location.
		Intent restore = TransportType.SDCARD.createRestoreIntent(RuntimeEnvironment.getApplication(), 0);
		ConfigSdcardActivity restoring = Robolectric.buildActivity(ConfigSdcardActivity.class, restore).setup().get();
		// No field is touched and no button pressed: setup alone leads this screen to save a task
		// and finish into BucketsActivity.
		task = savedTask(restoring, BucketsActivity.class);
		// The directory is the storage root itself, not the "backups" folder picked for the first
		// task.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), task.transportInfo.getConfig().getDirectory());
		// Its data types are reset for a restore: everything but the card's own files.
		String types = entityTypes(task.id);
		// entityTypes joins the type names with spaces; the string also serves as the assertion
		// message, so a failure shows every type found.
		assertFalse(types, types.contains("SDCARD"));
		assertTrue(types, types.contains("CONTACTS"));
	}

	@Test
	public void dropboxTaskConfigBrowsesChecksAndSavesTask() throws Exception {
		// Creates a "phone" folder in the Dropbox home so the browser lists a row with that name
		// to pick.
		File home = BrowseScreenTest.dropboxHome();
		new File(home, "phone").mkdirs();
		Intent add = TransportType.DROPBOX.createAddIntent(RuntimeEnvironment.getApplication(), 0);
		// The controller is kept so the same activity can later be rotated and then recreated.
		ActivityController<ConfigDropboxActivity> controller = Robolectric.buildActivity(ConfigDropboxActivity.class, add).setup();
		ConfigDropboxActivity screen = controller.get();
		type(screen, R.id.txt_location_username, "user@example.com");
		type(screen, R.id.txt_location_password, "secret");
		click(screen, screen.getString(R.string.config_button_ok));
		pickFolder(screen, "phone");

		// The screen handles a rotation itself; the browsed folder is kept through it and a later recreation.
		Configuration turned = new Configuration(screen.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange hands the new orientation to the running activity; getting the same
		// object back proves it was not destroyed and rebuilt.
		controller.configurationChange(turned);
		assertTrue(screen == controller.get());
		// recreate does build a new instance; the credentials are typed again and only the browsed
		// path is expected to carry over.
		screen = controller.recreate().get();
		type(screen, R.id.txt_location_username, "user@example.com");
		type(screen, R.id.txt_location_password, "secret");
		// The expected path is "phone" under the working directory, which is what the home's empty
		// path resolves to (see dropboxConfig).
		assertEquals(new File(new File("").getAbsolutePath(), "phone").getPath(),
				((TextView) screen.findViewById(R.id.txt_location_path)).getText().toString());

		click(screen, screen.getString(R.string.config_button_ok));
		BackupTask task = savedTask(screen, ConfigEntityActivity.class);
		// No name was typed, so the task takes the location_dropbox label as its display name.
		assertEquals(screen.getString(R.string.location_dropbox), task.displayName);
		DropboxConfig saved = (DropboxConfig) task.transportInfo.getConfig();
		assertEquals("user@example.com", saved.getUsername());
		assertEquals(new File(new File("").getAbsolutePath(), "phone").getPath(), saved.getDirectory());
	}

	@Test
	public void checkWithoutProgressDialogReportsItsResult() throws Exception {
		// A one-element array lets the anonymous listener, which can only capture effectively
		// final locals, hand the config back to the test.
		final AbstractConfig[] checked = new AbstractConfig[1];
		// Built with null as its last argument; the check must still reach the listener.
		ConnectionTestTask check = new ConnectionTestTask(RuntimeEnvironment.getApplication(), new ConnectionListener() {
			@Override
			public void onSuccess(AbstractConfig config) {
				checked[0] = config;
			}

			@Override
			public void onFailure(int failureCode, String message) {
				// A failing check becomes a test failure carrying the reported message.
				throw new AssertionError(message);
			}
		}, null);
		// attached again before it runs, as a recreated screen does
		check.attach(RuntimeEnvironment.getApplication());
		// execute starts the check; waitFor then gives it time until onSuccess has stored the
		// config.
		check.execute(RestoreFixture.ftp(ftp));
		waitFor(() -> checked[0] != null);
	}

	/** A check still running when the screen is recreated (e.g. turned) reports to the new screen, which saves and goes on. */
	@Test
	public void checkRunningWhenTheScreenIsRecreatedReportsToTheNewScreen() throws Exception {
		BrowseScreenTest.dropboxHome();
		// Each edit intent first saves a task whose config already has a directory, so OK on
		// either screen starts the check without asking for a folder.
		for (Intent edit : new Intent[] { edit(ConfigFtpActivity.class, ftpConfig()), edit(ConfigDropboxActivity.class, dropboxConfig()) }) {
			// The screen class is read from the intent's component, so one loop body serves both
			// screen types.
			ActivityController<?> controller = Robolectric.buildActivity(Class.forName(edit.getComponent().getClassName())
					.asSubclass(Activity.class), edit).setup();
			List<Runnable> held = new ArrayList<Runnable>();
			// Collects the check's background work instead of running it, so the check is still
			// pending when the screen is recreated.
			ShadowPausedAsyncTask.overrideExecutor(held::add);
			click((Activity) controller.get(), RuntimeEnvironment.getApplication().getString(R.string.config_button_ok));
			// Restores the default executor right after the click so later tasks run normally.
			ShadowPausedAsyncTask.overrideExecutor(null);
			// Exactly one held runnable means the press started a single check.
			assertEquals(1, held.size());

			Activity recreated = (Activity) controller.recreate().get();
			// The held check runs only now, after recreation; idling the main looper then delivers
			// its result, which must reach the recreated instance.
			held.get(0).run();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(recreated.isFinishing());
			Intent next = shadowOf(recreated).getNextStartedActivity();
			assertEquals(ConfigEntityActivity.class.getName(), next.getComponent().getClassName());
			// The next screen must get the id of the task the edit started with, so the existing
			// task was saved rather than a new one.
			assertEquals(edit.getLongExtra("com.belsanor.backup.TASK_ID", 0), next.getLongExtra("com.belsanor.backup.TASK_ID", 0));
		}
	}

	/** Changes on the screen of a saved task stay when the user leaves the app and comes back. */
	@Test
	public void editsOfASavedTaskStayWhenTheUserLeavesAndReturns() throws Exception {
		SmbConfig smb = new SmbConfig();
		smb.setHost("smb://127.0.0.1");
		smb.setDirectory("/backup/");
		// Each row pairs an edit intent with the id of a field to change; Object[][] is used
		// because the two columns have different types.
		Object[][] screens = { { edit(ConfigSmbActivity.class, smb), R.id.txt_location_host },
				{ edit(ConfigFtpActivity.class, ftpConfig()), R.id.txt_ftp_address },
				{ edit(ConfigDropboxActivity.class, dropboxConfig()), R.id.txt_location_username } };
		for (Object[] screen : screens) {
			Intent edit = (Intent) screen[0];
			ActivityController<?> controller = Robolectric.buildActivity(Class.forName(edit.getComponent().getClassName())
					.asSubclass(Activity.class), edit).setup();
			type((Activity) controller.get(), (Integer) screen[1], "changed.example");
			// Takes the activity through leaving the app and returning without destroying it; the
			// typed text must still be in the field afterwards.
			controller.pause().stop().restart().start().resume();
			assertEquals("changed.example", TaskScreenDriver.text((Activity) controller.get(), (Integer) screen[1]));
		}
	}

	/**
	 * Config for this test's server with the root as directory; not static because it reads the
	 * server's port.
	 */
	private FtpConfig ftpConfig() {
		FtpConfig config = new FtpConfig();
		config.setAddress(FtpTestServer.HOST);
		config.setPort(String.valueOf(ftp.getPort()));
		config.setUsername(FtpTestServer.USER);
		config.setPassword(FtpTestServer.PASSWORD);
		config.setDirectory("/");
		return config;
	}

	private static DropboxConfig dropboxConfig() {
		DropboxConfig config = new DropboxConfig();
		config.setUsername("user@example.com");
		config.setPassword("secret");
		// the folder an empty path names on the stand-in (see BrowseScreenTest.dropboxHome)
		config.setDirectory(new File("").getAbsolutePath());
		return config;
	}

	/** Saves a task with the config; the intent opens its config screen to edit it. */
	private static Intent edit(Class<? extends Activity> screen, AbstractConfig config) throws Exception {
		BackupTask task = new BackupTask();
		task.displayName = "Saved";
		task.transportInfo.setConfig(config);
		// task.id is read only after save, which stores the row the edit screen later loads by
		// that id.
		task.save(RuntimeEnvironment.getApplication().getContentResolver());
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("com.belsanor.backup.TASK_ID", task.id);
	}

	/** Runs the browser the config screen opened: opens the folder, picks it and hands the path back. */
	private static void pickFolder(Activity screen, final String name) throws Exception {
		Intent browse = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
		final BrowseActivity browser = Robolectric.buildActivity(BrowseActivity.class, browse).setup().get();
		// Waits until the first listing has arrived and has rows, since the row search below
		// assumes a non-empty adapter.
		waitFor(() -> browser.currentPath != null && browser.adapter.getCount() > 0);
		int row = 0;
		// Scans rows until a FolderItem's file name equals name; the folder must be present in the
		// listing.
		while (!((FolderItem) browser.adapter.getItem(row)).file.getName().equals(name)) {
			row++;
		}
		ListView list = browser.getListView();
		// populateItems lays out the list's children so getChildAt(row) returns a view to click.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(row), row, row);
		// Clicking a folder opens it asynchronously; the path must end with its name before it is
		// selected.
		waitFor(() -> browser.currentPath.getPath().endsWith(name));
		browser.findViewById(R.id.btn_select_path).performClick();
		assertTrue(browser.isFinishing());
		shadowOf(screen).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
	}

	/** Waits for the check to pass; the screen saves the task and opens the next screen with its id. */
	private static BackupTask savedTask(final Activity screen, Class<?> next) throws Exception {
		waitFor(() -> screen.isFinishing());
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(next.getName(), started.getComponent().getClassName());
		return BackupTask.load(screen.getContentResolver(), started.getLongExtra("com.belsanor.backup.TASK_ID", 0));
	}

	/** Clicks the transport's row; a restore without saved configs opens the config screen for a result. */
	private static Intent pick(TransportTypesActivity types, TransportType type) throws Exception {
		final ListView list = types.getListView();
		// Waits until the adapter holds four rows, the count this test expects before searching
		// for the type.
		waitFor(() -> list.getAdapter().getCount() == 4);
		int row = 0;
		while (((TransportTypesAdapter) list.getAdapter()).getItem(row).getType() != type) {
			row++;
		}
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(row), row, row);
		Intent edit = shadowOf(types).getNextStartedActivityForResult().intent;
		// The started screen must be the one the type's own createConfigIntent names; only the
		// components are compared.
		assertEquals(type.createConfigIntent(types).getComponent(), edit.getComponent());
		return edit;
	}

	/** Hands the config screen's result back; the types screen opens the bucket list of the returned config. */
	private static AbstractConfig openBuckets(TransportTypesActivity types, Intent edit, Activity screen) {
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent data = shadowOf(screen).getResultIntent();
		// The config comes back in the CONFIG extra of the result intent.
		AbstractConfig config = data.getParcelableExtra("com.belsanor.backup.CONFIG");
		shadowOf(types).receiveResult(edit, Activity.RESULT_OK, data);
		Intent buckets = shadowOf(types).getNextStartedActivity();
		assertEquals(BucketListActivity.class.getName(), buckets.getComponent().getClassName());
		// The bucket list gets the config under the Operation extra; type and display path are
		// compared, not the object.
		AbstractConfig opened = buckets.getParcelableExtra("com.belsanor.backup.Operation");
		assertEquals(config.getType(), opened.getType());
		assertEquals(config.getDisplayPath(), opened.getDisplayPath());
		return config;
	}

	/**
	 * Returns the type of every entity row of the task, each followed by a space, e.g. "CONTACTS
	 * SMS " for two rows; a task with no rows gives an empty string.
	 */
	private static String entityTypes(long taskId) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(EntityTypeTable.CONTENT_URI,
				new String[] {"type"}, "task_id=?", new String[] {String.valueOf(taskId)}, null);
		StringBuilder types = new StringBuilder();
		while (cursor.moveToNext()) {
			types.append(cursor.getString(0)).append(' ');
		}
		cursor.close();
		return types.toString();
	}

	/**
	 * Counts all rows at uri; closing in finally releases the cursor even when getCount throws.
	 */
	private static int rows(android.net.Uri uri) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Presses the first shown Button whose text equals text anywhere in the window, then idles the
	 * main looper so posted work runs before the caller asserts; fails if no such button exists.
	 */
	static void click(Activity activity, String text) {
		View button = find(activity.getWindow().getDecorView(), text);
		assertNotNull("button " + text, button);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search returning the first match in child order; buttons that are not shown are
	 * skipped, so a label on a hidden and a shown button resolves to the shown one.
	 */
	private static View find(View view, String text) {
		if (view instanceof Button && text.contentEquals(((Button) view).getText()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
