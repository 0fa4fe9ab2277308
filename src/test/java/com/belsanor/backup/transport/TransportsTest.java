/*
 * Drives the SD card, FTP and Dropbox transports through the steps the app takes. roundTrip
 * builds, lists, renames, reads and deletes a backup folder, and names lists the current folder;
 * SmbTransportTest reuses both. Each FTP test starts its own embedded server, which tearDown
 * stops. Dropbox tests point the dropbox.folder property at a temporary folder, and tearDown
 * restores the earlier value. The remaining tests cover refusing missing folders and files,
 * reconnecting after a dropped connection, deleting large backups, failed uploads, the Dropbox
 * root entry and the wrong-password report.
 */
package com.belsanor.backup.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.DropboxConfig;
import com.belsanor.backup.config.FtpConfig;
import com.belsanor.backup.config.SdcardConfig;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.testing.FtpTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SD card, FTP and Dropbox transports as the backup, restore and browse code drive them. */
@RunWith(RobolectricTestRunner.class)
public class TransportsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpTestServer ftp;
	/**
	 * Read when the test instance is created, before any test changes it, so tearDown can put back
	 * the earlier value.
	 */
	private final String dropboxFolder = System.getProperty("dropbox.folder");

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		if (ftp != null) {
			ftp.stop();
		}
		// The property is cleared rather than set, because System.setProperty rejects a null
		// value.
		if (dropboxFolder == null) {
			System.clearProperty("dropbox.folder");
		} else {
			System.setProperty("dropbox.folder", dropboxFolder);
		}
	}

	@Test
	public void sdCardRoundTrip() throws Exception {
		File root = tmp.newFolder("sdcard");
		SdcardConfig config = new SdcardConfig();
		config.setDirectory(root.getPath());
		roundTrip(TransportFactory.createTransport(config));
		assertEquals(Arrays.asList(), Arrays.asList(root.list()));
	}

	@Test
	public void ftpRoundTrip() throws Exception {
		ftp = new FtpTestServer();
		Transport transport = TransportFactory.createTransport(ftpConfig(FtpTestServer.PASSWORD, "/"));
		roundTrip(transport);
		transport.close();
		// The transport is closed before the home folder is checked for leftovers.
		assertEquals(Arrays.asList(), Arrays.asList(ftp.getHome().list()));
	}

	@Test
	public void dropboxRoundTrip() throws Exception {
		File account = tmp.newFolder("dropbox");
		// The Dropbox transport takes the account's files from the folder named by dropbox.folder,
		// and /Backup corresponds to its Backup subfolder.
		System.setProperty("dropbox.folder", account.getPath());
		new File(account, "Backup").mkdir();
		roundTrip(TransportFactory.createTransport(dropboxConfig("/Backup")));
		assertEquals(Arrays.asList(), Arrays.asList(new File(account, "Backup").list()));
	}

	@Test
	public void sdCardMissingFolderIsRefused() throws Exception {
		SdcardConfig config = new SdcardConfig();
		File root = tmp.newFolder("sd");
		config.setDirectory(root.getPath());
		// Both a missing name and the name of a plain file must be refused by openDirectory.
		new File(root, "file").createNewFile();
		Transport transport = TransportFactory.createTransport(config);
		transport.checkAvailable();
		for (String name : new String[] { "missing", "file" }) {
			try {
				transport.openDirectory(name);
				fail("entered " + name);
			} catch (IOException expected) {
				// no text: the folder is simply not there
			}
			// the transport stays in the folder it was in
			assertEquals(root.getPath(), transport.getPath());
			assertEquals(Arrays.asList("file"), names(transport));
		}
		try {
			transport.openInputStream("missing.zip");
			fail("opened a missing file");
		} catch (IOException expected) {
			assertEquals(string(R.string.error_file_not_found), expected.getMessage());
		}
	}

	/** A folder missing on the server is refused, as on the card. */
	@Test
	public void ftpMissingFolderIsRefused() throws Exception {
		ftp = new FtpTestServer();
		Transport transport = TransportFactory.createTransport(ftpConfig(FtpTestServer.PASSWORD, "/"));
		transport.checkAvailable();
		try {
			transport.openDirectory("missing");
			fail("entered a missing folder");
		} catch (IOException expected) {
			assertEquals(string(R.string.ftptransport_path_not_allowed), expected.getMessage());
		}
		transport.close();
	}

	/** The server drops the connection between two steps; the next step connects again. */
	@Test
	public void ftpConnectsAgainAfterTheServerDropsTheConnection() throws Exception {
		ftp = new FtpTestServer();
		Transport transport = TransportFactory.createTransport(ftpConfig(FtpTestServer.PASSWORD, "/"));
		transport.checkAvailable();
		// The server closes the control connection, so makeDirectory must connect again; the
		// folder appearing in the home proves that the command ran.
		ftp.dropConnections();
		assertTrue(transport.makeDirectory("after"));
		assertTrue(new File(ftp.getHome(), "after").isDirectory());
		transport.close();
	}

	/** A backup of more than a hundred files is deleted whole. */
	@Test
	public void ftpDeletesBackupOfManyFiles() throws Exception {
		ftp = new FtpTestServer();
		// 120 files, more than a hundred, inside a nested folder; deleteDirectory must remove the
		// whole tree and leave the home empty.
		File backup = new File(ftp.getHome(), "2026.01.02-3_04_05/sdcard");
		backup.mkdirs();
		for (int i = 0; i < 120; i++) {
			new File(backup, "file" + i).createNewFile();
		}
		Transport transport = TransportFactory.createTransport(ftpConfig(FtpTestServer.PASSWORD, "/"));
		transport.checkAvailable();
		assertTrue(transport.deleteDirectory("2026.01.02-3_04_05"));
		assertEquals(Arrays.asList(), Arrays.asList(ftp.getHome().list()));
		transport.close();
	}

	/** An upload the account refuses keeps the staged file and is reported as failed. */
	@Test
	public void dropboxFailedUploadKeepsTheFile() throws Exception {
		File account = tmp.newFolder("dropbox");
		System.setProperty("dropbox.folder", account.getPath());
		// a file stands where the backup folder should be, so nothing can be stored under it
		new File(account, "Backup").createNewFile();
		Transport transport = TransportFactory.createTransport(dropboxConfig("/Backup"));
		transport.checkAvailable();
		// The written bytes are staged as a file in the app cache, and completeTransfer(true)
		// sends it. It must throw because a file stands at the target, and the staged copy must
		// still be in the cache.
		OutputStream out = transport.openOutputStream("data");
		out.write("contacts bytes".getBytes("UTF-8"));
		out.close();
		try {
			transport.completeTransfer(true);
			fail();
		} catch (IOException expected) {
		}
		assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "data").isFile());
	}

	/** The browse screen shows the account root as the current folder; a missing folder is reported. */
	@Test
	public void dropboxRootEntryAndMissingFolder() throws Exception {
		File account = tmp.newFolder("dropbox");
		System.setProperty("dropbox.folder", account.getPath());
		DropboxConfig config = dropboxConfig("/");
		Transport transport = TransportFactory.createTransport(config);
		transport.checkAvailable();
		FileEntry root = transport.getCurrentEntry();
		assertTrue(root.isDirectory());
		assertEquals("/", root.getPath());

		// checkAvailable passes even for a missing folder; the error comes only from
		// getCurrentEntry.
		Transport missing = TransportFactory.createTransport(dropboxConfig("/Missing"));
		missing.checkAvailable();
		try {
			missing.getCurrentEntry();
			fail("no error for a missing folder");
		} catch (IOException expected) {
			assertEquals(string(R.string.dropboxtransport_wrong_path), expected.getMessage());
		}
	}

	@Test
	public void connectionCheckReportsWrongPassword() throws Exception {
		ftp = new FtpTestServer();
		// A wrong password makes the check report false with no profile, and the FTP
		// wrong-credentials text is shown as a toast.
		Outcome outcome = check(ftpConfig("wrong", "/"));
		assertFalse(outcome.ok);
		assertEquals(null, outcome.profile);
		assertEquals(string(R.string.ftptransport_username_or_password_wrong), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Records onCheckFinished; ok stays null until the task reports, which check uses to detect
	 * that no result came.
	 */
	private static final class Outcome implements ResultCallback {
		Boolean ok;
		AbstractConfig profile;

		@Override
		public void onCheckStarted(ConfigCheckTask result) {
		}

		@Override
		public void onCheckFinished(boolean ok, AbstractConfig profile) {
			this.ok = ok;
			this.profile = profile;
		}
	}

	/** Runs the check the config screens start and waits for its result on the main thread. */
	@SuppressWarnings("unchecked")
	private static Outcome check(AbstractConfig config) throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Outcome outcome = new Outcome();
		ConfigCheckTask task = new ConfigCheckTask(activity, outcome);
		task.execute(config);
		// Idles the main looper every 50 ms for up to 1200 rounds, about 60 seconds, so that the
		// task's result callback can run.
		for (int i = 0; i < 1200 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertNotNull("no result", outcome.ok);
		return outcome;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static DropboxConfig dropboxConfig(String directory) {
		DropboxConfig config = new DropboxConfig();
		config.setUsername("user@example.com");
		config.setPassword("secret");
		config.setDirectory(directory);
		return config;
	}

	/**
	 * A backup folder with two entity folders (each entered, written and left upwards), listed,
	 * renamed, read back and deleted as a tree.
	 */
	static void roundTrip(Transport t) throws IOException {
		t.checkAvailable();
		// createDirectory both makes the backup folder and enters it: the entity folders land
		// inside it, and resetDirectory returns to the configured folder, where only the backup
		// folder is listed.
		t.createDirectory("2026.01.02-3_04_05");
		for (String entity : new String[] { "contacts", "sms" }) {
			assertTrue(t.makeDirectory(entity));
			t.changeDirectory(entity);
			write(t, "data", entity + " bytes");
			// goToParent returns to the backup folder after each entity, so the next makeDirectory
			// creates its folder beside the previous one.
			t.goToParent();
		}
		assertEquals(Arrays.asList("contacts", "sms"), names(t));
		t.resetDirectory();
		assertEquals(Arrays.asList("2026.01.02-3_04_05"), names(t));
		// The rename happens in the configured folder; openDirectory then enters the renamed
		// folder, and changeDirectory enters its sms child.
		assertTrue(t.renameDirectory("2026.01.02-3_04_05", "renamed"));
		t.openDirectory("renamed");
		t.changeDirectory("sms");
		assertEquals(Arrays.asList("data"), names(t));
		assertEquals("sms bytes", read(t, "data"));
		t.resetDirectory();
		assertTrue(t.deleteDirectory("renamed"));
		assertEquals(Arrays.asList(), names(t));
	}

	private static void write(Transport t, String name, String text) throws IOException {
		OutputStream out = t.openOutputStream(name);
		out.write(text.getBytes("UTF-8"));
		out.close();
		// completeTransfer(true) follows every closed stream; in the Dropbox test this is the step
		// that sends the staged file.
		t.completeTransfer(true);
	}

	private static String read(Transport t, String name) throws IOException {
		InputStream in = t.openInputStream(name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		// Reads also end with completeTransfer, which finishes the transfer the input stream
		// opened.
		t.completeTransfer(true);
		return bytes.toString("UTF-8");
	}

	/** Sorted names of the current folder, without the entry that leads up. */
	static List<String> names(Transport t) throws IOException {
		List<String> names = new ArrayList<String>();
		for (Object entry : t.listFiles()) {
			// listFiles returns untyped entries, which are cast to FileEntry. The entry leading up
			// is skipped, and the names are sorted so that transports listing in different orders
			// compare equal.
			if (!((FileEntry) entry).isParent()) {
				// SMB names a folder with a trailing slash
				names.add(((FileEntry) entry).getName().replaceAll("/$", ""));
			}
		}
		java.util.Collections.sort(names);
		return names;
	}

	private FtpConfig ftpConfig(String password, String directory) {
		FtpConfig config = new FtpConfig();
		config.setAddress(FtpTestServer.HOST);
		// Uses the port of the server this test started, so ftp must be created before this is
		// called.
		config.setPort(String.valueOf(ftp.getPort()));
		config.setUsername(FtpTestServer.USER);
		config.setPassword(password);
		// Passive mode uses the passive address that the test server pins to loopback.
		config.setPassive(true);
		config.setDirectory(directory);
		return config;
	}
}
