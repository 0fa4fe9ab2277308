/*
 * Tests the SMB transport against the Samba server that runs once for the whole class. It covers a
 * full round trip on the user share, listing shares from the server root, refusing a missing
 * folder, reaching a share given in the host address, and the settings screen's connection check
 * on the guest share. roundTrip and names are shared with TransportsTest in the same package.
 */
package com.belsanor.backup.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.testing.SambaServer;
import com.belsanor.backup.util.ProgressDialogParams;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** The SMB transport against Samba on 127.0.0.1: a share with a user and a guest share. */
@RunWith(RobolectricTestRunner.class)
public class SmbTransportTest {

	private static SambaServer samba;

	@BeforeClass
	public static void startSamba() throws Exception {
		// One server serves all tests because it binds the fixed port 445; stopSamba ends it and
		// removes its folder.
		samba = new SambaServer();
	}

	@AfterClass
	public static void stopSamba() throws Exception {
		samba.stop();
	}

	@Test
	public void userShareRoundTrip() throws Exception {
		TransportsTest.roundTrip(TransportFactory.createTransport(
				config(SambaServer.USER, SambaServer.PASSWORD, "/" + SambaServer.USER_SHARE + "/")));
		// roundTrip deletes everything it created, so the share must be empty again.
		assertEquals(Arrays.asList(), Arrays.asList(samba.getUserShare().list()));
	}

	@Test
	public void shareListWithCredentials() throws Exception {
		// An empty directory leaves the transport at the server level, where the listing returns
		// the shares.
		Transport transport = TransportFactory.createTransport(config(SambaServer.USER, SambaServer.PASSWORD, ""));
		transport.checkAvailable();
		assertTrue(TransportsTest.names(transport).contains(SambaServer.USER_SHARE));
	}

	@Test
	public void missingFolderIsRefused() throws Exception {
		Transport transport = TransportFactory.createTransport(
				config(SambaServer.USER, SambaServer.PASSWORD, "/" + SambaServer.USER_SHARE + "/"));
		transport.checkAvailable();
		String folder = transport.getPath();
		try {
			transport.changeDirectory("missing");
			fail("entered a missing folder");
		} catch (IOException expected) {
			assertEquals(string(R.string.smbtransport_path_not_allowed), expected.getMessage());
		}
		// the transport stays in the folder it was in
		assertEquals(folder, transport.getPath());
	}

	/** A server typed with its share: the share that needs the user is reached with the user. */
	@Test
	public void userShareNamedWithTheServer() throws Exception {
		SmbConfig config = config(SambaServer.USER, SambaServer.PASSWORD, "");
		// The share is given in the host address and the directory is left empty; creating and
		// deleting a folder shows that the credentials reached the user share.
		config.setHost("smb://" + SambaServer.HOST + "/" + SambaServer.USER_SHARE + "/");
		Transport transport = TransportFactory.createTransport(config);
		transport.checkAvailable();
		assertTrue(transport.makeDirectory("reached"));
		assertTrue(new File(samba.getUserShare(), "reached").isDirectory());
		assertTrue(transport.deleteDirectory("reached"));
	}

	@Test
	public void connectionCheckOfGuestSharePasses() throws Exception {
		// An empty user and password make the check go through the guest share; status 1 is what
		// Outcome records on onSuccess.
		SmbConfig config = config("", "", "/" + SambaServer.GUEST_SHARE + "/");
		Outcome outcome = check(config);
		assertEquals(Integer.valueOf(1), outcome.status);
		assertEquals(config, outcome.config);
		assertEquals(Arrays.asList(), Arrays.asList(samba.getGuestShare().list()));
	}

	private static SmbConfig config(String user, String password, String directory) {
		SmbConfig config = new SmbConfig();
		config.setWorkgroup("");
		config.setHost("smb://" + SambaServer.HOST);
		config.setUsername(user);
		config.setPassword(password);
		config.setDirectory(directory);
		return config;
	}

	/**
	 * Collects the single callback: onSuccess stores 1 and the config passed, and onFailure stores
	 * the code and message. status stays null until either one runs.
	 */
	private static final class Outcome implements ConnectionListener {
		Integer status;
		AbstractConfig config;
		String message;

		@Override
		public void onSuccess(AbstractConfig config) {
			this.status = 1;
			this.config = config;
		}

		@Override
		public void onFailure(int failureCode, String message) {
			this.status = failureCode;
			this.message = message;
		}
	}

	/** Runs the check the SMB, FTP and Dropbox settings screens start, and waits for its result. */
	@SuppressWarnings("unchecked")
	private static Outcome check(AbstractConfig config) throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Outcome outcome = new Outcome();
		ConnectionTestTask task = new ConnectionTestTask(activity, outcome, new ProgressDialogParams("checking"));
		task.execute(config);
		// The task's result reaches the callbacks through the main looper, which Robolectric runs
		// only when idled. The loop idles it every 50 ms for at most 600 rounds, about 30 seconds.
		for (int i = 0; i < 600 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertNotNull("no result", outcome.status);
		return outcome;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
