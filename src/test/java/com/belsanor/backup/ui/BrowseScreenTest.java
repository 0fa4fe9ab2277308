/*
 * Tests BrowseActivity's folder browsing for FTP, sdcard and Dropbox configs by running the same
 * add, rename, delete and open steps through browse. Each run checks both the screen's rows and
 * the folders on disk. FTP uses FtpTestServer and its home directory, sdcard uses Robolectric's
 * external storage, and Dropbox uses a temporary account folder named by a system property.
 * Listings run off the main thread, so every step polls with waitFor until the refresh indicator
 * is hidden and the expected row is present.
 */
package com.belsanor.backup.ui;

import static com.belsanor.backup.ui.TaskScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.DropboxConfig;
import com.belsanor.backup.config.FtpConfig;
import com.belsanor.backup.config.SdcardConfig;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.testing.FtpTestServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Folder browsing of each transport: create, rename and delete a folder, then open one and pick it. */
@RunWith(RobolectricTestRunner.class)
public class BrowseScreenTest {

	static {
		// A crash report must not leave this machine: its mail goes to a closed loopback port.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		// Set in a static block so they are in place before any test in the class runs.
		System.setProperty("mail.smtp.port", "9");
	}

	@Test
	public void browseFtpFolders() throws Exception {
		FtpTestServer ftp = new FtpTestServer();
		try {
			FtpConfig config = new FtpConfig();
			config.setAddress(FtpTestServer.HOST);
			config.setPort(String.valueOf(ftp.getPort()));
			config.setUsername(FtpTestServer.USER);
			config.setPassword(FtpTestServer.PASSWORD);
			// Passive mode; the path the screen returns is the folder's path on the server.
			config.setPassive(true);
			config.setDirectory("");
			assertEquals("/gamma", browse(config, ftp.getHome()));
		} finally {
			// Stops the server even when an assertion fails.
			ftp.stop();
		}
	}

	@Test
	public void browseFtpWithWrongPasswordReportsItAndCloses() throws Exception {
		FtpTestServer ftp = new FtpTestServer();
		try {
			FtpConfig config = new FtpConfig();
			config.setAddress(FtpTestServer.HOST);
			config.setPort(String.valueOf(ftp.getPort()));
			config.setUsername(FtpTestServer.USER);
			config.setPassword("wrong");
			config.setDirectory("");
			final BrowseActivity screen = Robolectric.buildActivity(BrowseActivity.class,
					BrowseActivity.createIntent(RuntimeEnvironment.getApplication(), config)).setup().get();
			// After the failed login the screen closes itself, shows the wrong-password toast and
			// sets no result.
			waitFor(() -> screen.isFinishing());
			assertEquals(screen.getString(R.string.ftptransport_username_or_password_wrong), ShadowToast.getTextOfLatestToast());
			assertEquals(null, shadowOf(screen).getResultIntent());
		} finally {
			ftp.stop();
		}
	}

	@Test
	public void browseSdcardFolders() throws Exception {
		// Storage is reported mounted before the sdcard screen lists it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		// Created so the listing has a real folder to read.
		root.mkdirs();
		SdcardConfig config = new SdcardConfig();
		config.setDirectory(root.getPath());
		assertEquals(new File(root, "gamma").getPath(), browse(config, root));
	}

	@Test
	public void browseDropboxFolders() throws Exception {
		DropboxConfig config = new DropboxConfig();
		config.setUsername("user@example.com");
		config.setPassword("secret");
		config.setDirectory("");
		File home = dropboxHome();
		// The expected path is gamma under the JVM's working directory, matching home as built by
		// dropboxHome.
		assertEquals(new File(new File("").getAbsolutePath(), "gamma").getPath(), browse(config, home));
	}

	/**
	 * A new account folder for the Dropbox stand-in, and in it the folder an empty path names: the
	 * working directory, which is "/" on the device and the JVM's working directory here.
	 */
	static File dropboxHome() throws Exception {
		// A fresh temporary directory per call, so folders from earlier runs never show up.
		File account = Files.createTempDirectory("dropbox").toFile();
		// The property stays set for the rest of the JVM.
		System.setProperty("dropbox.folder", account.getPath());
		// Nests the absolute working path inside the account: with account /tmp/dropbox1 and
		// working directory /work, home is /tmp/dropbox1/work.
		File home = new File(account, new File("").getAbsolutePath());
		home.mkdirs();
		return home;
	}

	/** Adds, renames, deletes and opens folders on the screen, then returns the path it hands back. */
	private static String browse(AbstractConfig config, File home) throws Exception {
		// setup runs create, start and resume, which starts the first listing.
		final BrowseActivity screen = Robolectric.buildActivity(BrowseActivity.class,
				BrowseActivity.createIntent(RuntimeEnvironment.getApplication(), config)).setup().get();
		// With a null name this only waits for the first listing to finish.
		waitForRow(screen, null);

		screen.findViewById(R.id.btn_add_path).performClick();
		answer(screen, "alpha");
		waitForRow(screen, "alpha");
		// Each step is checked on disk under home as well as on screen.
		assertTrue(new File(home, "alpha").isDirectory());

		// The row's "more" button offers edit (rename) and delete.
		rowAction(screen, "alpha", 0);
		answer(screen, "beta");
		waitForRow(screen, "beta");
		assertTrue(new File(home, "beta").isDirectory());
		assertFalse(new File(home, "alpha").exists());

		// Action 1 of the popup is delete, confirmed through the latest dialog.
		rowAction(screen, "beta", 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Done only when the folder is gone, loading has ended and the row has left the list.
		waitFor(() -> !new File(home, "beta").exists() && !isLoading(screen) && position(screen, "beta") < 0);

		screen.findViewById(R.id.btn_add_path).performClick();
		answer(screen, "gamma");
		final int row = waitForRow(screen, "gamma");
		ListView list = screen.getListView();
		// Lays out the list's child views so getChildAt returns the row's view.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(row), row, row);
		// Opening runs a new listing; the wait ends when currentPath names gamma.
		waitFor(() -> !isLoading(screen) && screen.currentPath.getPath().endsWith("gamma"));
		// Select puts the current path in the result and finishes the screen.
		screen.findViewById(R.id.btn_select_path).performClick();
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getResultIntent().getStringExtra("com.belsanor.backup.Path");
	}

	private static boolean isLoading(BrowseActivity screen) {
		// The title's refresh progress is visible while a listing runs.
		return screen.findViewById(R.id.title_refresh_progress).getVisibility() == View.VISIBLE;
	}

	/** Types the name into the open name dialog and confirms it. */
	private static void answer(BrowseActivity screen, String name) {
		// Idling first lets the name dialog appear so it is the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.bucket_name)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click runs the work the confirmation posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the row's quick actions and clicks the action with the given index. */
	private static void rowAction(BrowseActivity screen, String name, int action) {
		ListView list = screen.getListView();
		shadowOf(list).populateItems();
		// The name must already be listed; a position of -1 finds no child.
		list.getChildAt(position(screen, name)).findViewById(R.id.browse_item_more).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView()).getChildAt(action).performClick();
		// Lets the chosen action's dialog or work start before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int position(BrowseActivity screen, String name) {
		// A linear scan comparing only the file name; -1 when no row matches.
		for (int i = 0; i < screen.adapter.getCount(); i++) {
			if (((FolderItem) screen.adapter.getItem(i)).file.getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Waits until no listing runs and the named row is shown (any listing when name is null). */
	private static int waitForRow(final BrowseActivity screen, final String name) throws Exception {
		waitFor(() -> screen.currentPath != null && !isLoading(screen) && (name == null || position(screen, name) >= 0));
		// For a null name the scan matches nothing, so the result is -1.
		return position(screen, name);
	}
}
