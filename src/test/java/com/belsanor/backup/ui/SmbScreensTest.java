/*
 * Exercises the SMB screens against a local Samba server, which is started once for the class and
 * stopped after it. Before each test, the emulated wifi is given the server's address, so a scan
 * of the local network finds that machine. Tests build each screen with Robolectric, pass results
 * between screens by hand, and poll with waitFor, because listing, checking and scanning run off
 * the main thread. The private helpers find buttons by their text, read list labels without a
 * trailing slash, click rows once they show, and wait for the credentials dialog by its title. Two
 * tests queue async tasks through ShadowPausedAsyncTask to read paths before those tasks run.
 */
package com.belsanor.backup.ui;

import static com.belsanor.backup.ui.TaskScreenDriver.idle;
import static com.belsanor.backup.ui.TaskScreenDriver.type;
import static com.belsanor.backup.ui.TaskScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.model.ConfigEntity;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.scan.HostProbe;
import com.belsanor.backup.testing.SambaServer;
import com.belsanor.backup.widget.IconListItem;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jcifs.smb.SmbFile;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The SMB screens against Samba on 127.0.0.1: the task config screen, the saved-config screens, the
 * restore browser and the network scan (pointed at this machine through the wifi address).
 */
@RunWith(RobolectricTestRunner.class)
public class SmbScreensTest {

	/**
	 * The server's address, also used below as the device's own wifi address.
	 */
	private static final String SERVER = SambaServer.HOST;
	/**
	 * One server is shared by every test in the class.
	 */
	private static SambaServer samba;

	private Application app;

	@BeforeClass
	public static void startSamba() throws Exception {
		samba = new SambaServer();
		// A folder in the user share gives the bucket list something to show once credentials are
		// accepted.
		new File(samba.getUserShare(), "old").mkdirs();
	}

	@AfterClass
	public static void stopSamba() throws Exception {
		// The server is null when its constructor threw, so there is nothing to stop.
		if (samba != null) {
			samba.stop();
		}
	}

	@Before
	public void deviceOnLoopback() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The device's wifi address is set to the server's address, so the network scans probe the
		// range that holds this machine.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(SERVER));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** A new SMB task: server, user, password, browse to the share, check, saved. */
	@Test
	public void taskConfigBrowsesChecksAndSavesTheTask() throws Exception {
		Intent add = TransportType.SMB.createAddIntent(app, 0);
		ConfigSmbActivity config = Robolectric.buildActivity(ConfigSmbActivity.class, add).setup().get();
		type(config, R.id.txt_location_name, "Office");
		type(config, R.id.txt_location_host, SERVER);
		type(config, R.id.txt_location_username, SambaServer.USER);
		type(config, R.id.txt_location_password, SambaServer.PASSWORD);
		// No path has been typed, so OK starts the browser instead of saving.
		click(config, R.string.config_button_ok);

		// No path yet: OK browses the server; pick the user share there.
		ShadowActivity.IntentForResult browseRequest = shadowOf(config).getNextStartedActivityForResult();
		// The browser is started for a result, and its chosen path comes back to the config
		// screen.
		assertEquals(BrowseActivity.class.getName(), browseRequest.intent.getComponent().getClassName());
		final BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, browseRequest.intent)
				.setup().get();
		clickRow(browse, browse.getListView(), SambaServer.USER_SHARE);
		// Waits until the browser has entered the share, with its current path ending in /share/.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return browse.currentPath != null && browse.currentPath.getPath().endsWith("/" + SambaServer.USER_SHARE + "/");
			}
		});
		browse.findViewById(R.id.btn_select_path).performClick();
		assertTrue(browse.isFinishing());
		// Handing the chosen path back lets the config screen check the location and save the
		// task.
		shadowOf(config).receiveResult(browseRequest.intent, Activity.RESULT_OK,
				shadowOf(browse).getResultIntent());

		// Earlier starts are skipped; the entity screen's intent carries the id of the saved task.
		Intent next = waitForStart(config, ConfigEntityActivity.class);
		BackupTask task = BackupTask.load(app.getContentResolver(), next.getLongExtra("com.belsanor.backup.TASK_ID", 0));
		SmbConfig saved = (SmbConfig) task.transportInfo.getConfig();
		assertEquals("Office", task.displayName);
		assertEquals("smb://" + SERVER, saved.getHost());
		assertEquals("/" + SambaServer.USER_SHARE + "/", saved.getDirectory());
		assertEquals(SambaServer.USER, saved.getUsername());
		assertEquals(SambaServer.PASSWORD, saved.getPassword());
	}

	/** A wrong password: browsing the server asks for credentials; the right ones list the shares. */
	@Test
	public void wrongPasswordAsksForCredentials() throws Exception {
		Intent add = TransportType.SMB.createAddIntent(app, 0);
		ConfigSmbActivity config = Robolectric.buildActivity(ConfigSmbActivity.class, add).setup().get();
		type(config, R.id.txt_location_host, SERVER);
		type(config, R.id.txt_location_username, SambaServer.USER);
		type(config, R.id.txt_location_password, "wrong");
		click(config, R.string.config_button_ok);

		Intent browseIntent = shadowOf(config).getNextStartedActivityForResult().intent;
		final BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, browseIntent).setup().get();
		// A wrong password makes the browser ask for credentials instead of closing.
		final Dialog auth = waitForDialog(app.getString(R.string.smbtransport_access));
		assertTrue(!browse.isFinishing());
		enterCredentials(auth, SambaServer.USER, SambaServer.PASSWORD);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return labels(browse.getListView()).contains(SambaServer.USER_SHARE);
			}
		});
	}

	/** The scan of the config screen lists this machine; picking it fills the host and browses it. */
	@Test
	public void networkScanListsThisMachine() throws Exception {
		Intent add = TransportType.SMB.createAddIntent(app, 0);
		final ConfigSmbActivity config = Robolectric.buildActivity(ConfigSmbActivity.class, add).setup().get();
		// The scan runs in a dialog whose progress view is hidden when probing ends.
		config.findViewById(R.id.btn_scanNetwork).performClick();
		final ListView hosts = (ListView) config.scanHostsDialog.findViewById(R.id.lvHosts);
		final View progress = config.scanHostsDialog.findViewById(R.id.progress_host_loading);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return progress.getVisibility() == View.GONE;
			}
		});
		// The emulated network holds only the server, so exactly one loopback host is listed.
		assertEquals(1, hosts.getAdapter().getCount());
		String host = (String) hosts.getAdapter().getItem(0);
		assertTrue(host, InetAddress.getByName(host).isLoopbackAddress());

		shadowOf(hosts).performItemClick(0);
		// Picking the host copies it into the host field and starts the browser with a config for
		// that host.
		assertEquals(host, ((TextView) config.findViewById(R.id.txt_location_host)).getText().toString());
		Intent browse = shadowOf(config).getNextStartedActivityForResult().intent;
		SmbConfig browsed = browse.getParcelableExtra("config");
		assertEquals("smb://" + host, browsed.getHost());
	}

	/** A probe that reaches a host closes its connection again. */
	@Test
	public void probeClosesItsConnection() throws Exception {
		// Port 0 takes any free port, and the backlog of one is enough for the single probe
		// connection.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(SERVER));
		try {
			// run is called on the test thread, so the connection is queued before accept is
			// called.
			new HostProbe(SERVER, server.getLocalPort(), 2000, null).run();
			Socket accepted = server.accept();
			accepted.setSoTimeout(5000);
			// A read of -1 means the probe closed its end. The five-second timeout turns an open
			// socket into a failure instead of a hang.
			assertEquals(-1, accepted.getInputStream().read());
			accepted.close();
		} finally {
			server.close();
		}
	}

	/**
	 * SMB's first restore opens the server browser; the scan lists this machine, which lists
	 * its shares; a share opens the bucket list, which asks for credentials and then lists the share.
	 */
	@Test
	public void restoreBrowserGoesFromServersToSharesToBuckets() throws Exception {
		Intent restore = TransportType.SMB.createRestoreIntent(app, 0);
		// On SMB, the first restore opens the server browser, not the bucket list.
		assertEquals(BrowseSmbServersActivity.class.getName(), restore.getComponent().getClassName());
		final BrowseSmbServersActivity servers = Robolectric.buildActivity(BrowseSmbServersActivity.class, restore)
				.setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return servers.hostProgress.getVisibility() == View.GONE;
			}
		});
		// The server browser's scan sees only the loopback server.
		assertEquals(1, servers.hostAdapter.getCount());
		String host = ((IconListItem) servers.hostAdapter.getItem(0)).getLabel();
		assertTrue(host, InetAddress.getByName(host).isLoopbackAddress());
		shadowOf(servers.getListView()).performItemClick(0);

		Intent sharesIntent = shadowOf(servers).getNextStartedActivity();
		assertEquals(BrowseSmbSharesActivity.class.getName(), sharesIntent.getComponent().getClassName());
		final BrowseSmbSharesActivity shares = Robolectric.buildActivity(BrowseSmbSharesActivity.class, sharesIntent)
				.setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return labels(shares.getListView()).contains(SambaServer.GUEST_SHARE);
			}
		});
		assertTrue(labels(shares.getListView()).contains(SambaServer.USER_SHARE));
		clickRow(shares, shares.getListView(), SambaServer.USER_SHARE);

		Intent bucketsIntent = shadowOf(shares).getNextStartedActivity();
		assertEquals(BucketListActivity.class.getName(), bucketsIntent.getComponent().getClassName());
		// The bucket list receives the chosen host and share as its config, with the directory as
		// /share/.
		SmbConfig chosen = bucketsIntent.getParcelableExtra("com.belsanor.backup.Operation");
		assertEquals("smb://" + host, chosen.getHost());
		assertEquals("/" + SambaServer.USER_SHARE + "/", chosen.getDirectory());

		// The user share refuses the guest, so the bucket list asks for credentials.
		final BucketListActivity buckets = Robolectric.buildActivity(BucketListActivity.class, bucketsIntent)
				.setup().get();
		enterCredentials(waitForDialog(app.getString(R.string.smbtransport_access)), SambaServer.USER,
				SambaServer.PASSWORD);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Bucket names are read from the row views, not from the adapter items.
				return texts(buckets.getListView()).contains("old");
			}
		});
	}

	/**
	 * A saved config: server typed, shares listed, the user share asks for credentials (again after a
	 * wrong password), the config row is saved and returned as CONFIG, which TransportTypesActivity opens
	 * as a bucket list.
	 */
	@Test
	public void savedConfigPicksShareAndReturnsConfig() throws Exception {
		TransportConfigSmbActivity edit = Robolectric.buildActivity(TransportConfigSmbActivity.class,
				TransportType.SMB.createConfigIntent(app)).setup().get();
		type(edit, R.id.txt_location_host, SERVER);
		// Only the host is typed, so OK opens the share list for a result.
		click(edit, R.string.config_button_ok);

		ShadowActivity.IntentForResult sharesRequest = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(TransportConfigSmbSharesActivity.class.getName(),
				sharesRequest.intent.getComponent().getClassName());
		final TransportConfigSmbSharesActivity shares = Robolectric.buildActivity(
				TransportConfigSmbSharesActivity.class, sharesRequest.intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return labels(shares.getListView()).contains(SambaServer.USER_SHARE);
			}
		});
		assertTrue(labels(shares.getListView()).contains(SambaServer.GUEST_SHARE));
		clickRow(shares, shares.getListView(), SambaServer.USER_SHARE);
		// The guest is refused, and so is a wrong password: each time the screen asks again.
		enterCredentials(waitForDialog(app.getString(R.string.smbtransport_access)), SambaServer.USER, "wrong");
		enterCredentials(waitForDialog(app.getString(R.string.smbtransport_access)), SambaServer.USER,
				SambaServer.PASSWORD);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// After the right credentials, the share screen saves and finishes on its own.
				return shares.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(shares).getResultCode());
		// Passing the share result to the edit screen makes that screen finish with the config
		// under CONFIG.
		shadowOf(edit).receiveResult(sharesRequest.intent, Activity.RESULT_OK, shadowOf(shares).getResultIntent());

		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		SmbConfig returned = shadowOf(edit).getResultIntent().getParcelableExtra("com.belsanor.backup.CONFIG");
		assertEquals("/" + SambaServer.USER_SHARE + "/", returned.getDirectory());
		assertEquals(SambaServer.USER, returned.getUsername());
		// Row 1 is the id that the restore request below also uses.
		ConfigEntity row = ConfigEntity.load(app.getContentResolver(), 1);
		assertNotNull(row);
		assertEquals(app.getString(R.string.location_smb), row.displayName);
		assertEquals("smb://" + SERVER, ((SmbConfig) row.getConfig()).getHost());

		TransportTypesActivity types = Robolectric.buildActivity(TransportTypesActivity.class,
				TransportTypesActivity.createIntent(app, "restore")).setup().get();
		// The saved config is delivered to the types screen as the answer to an SMB restore
		// request, and the types screen then starts the bucket list.
		Intent request = TransportType.SMB.createRestoreIntent(types, 1);
		types.startActivityForResult(request, 1);
		shadowOf(types).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		Intent buckets = shadowOf(types).getNextStartedActivity();
		assertEquals(BucketListActivity.class.getName(), buckets.getComponent().getClassName());
	}

	/** Both share screens: credentials asked for after a refused listing (514) list the shares again. */
	@Test
	public void credentialsAfterRefusedListingReloadTheShares() throws Exception {
		SmbConfig server = new SmbConfig();
		server.setHost("smb://" + SERVER);
		server.setDirectory("");
		// Both share screens start from the same config, which has the server and an empty
		// directory.
		Intent intent = new Intent().putExtra("com.belsanor.backup.Operation", (Parcelable) server);

		final BrowseSmbSharesActivity browse = Robolectric.buildActivity(BrowseSmbSharesActivity.class,
				new Intent(intent).setClass(app, BrowseSmbSharesActivity.class)).setup().get();
		final TransportConfigSmbSharesActivity edit = Robolectric.buildActivity(TransportConfigSmbSharesActivity.class,
				new Intent(intent).setClass(app, TransportConfigSmbSharesActivity.class)).setup().get();
		for (final ListActivity screen : new ListActivity[] { browse, edit }) {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return labels(screen.getListView()).contains(SambaServer.USER_SHARE);
				}
			});
			// What a listing refused with access denied leaves: an empty list and the credentials dialog.
			((ArrayAdapter) screen.getListAdapter()).clear();
			// Dialog 1 is shown directly; the wait below confirms by its title that it is the
			// credentials dialog.
			screen.showDialog(1);
			enterCredentials(waitForDialog(app.getString(R.string.smbtransport_access)), SambaServer.USER,
					SambaServer.PASSWORD);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return labels(screen.getListView()).contains(SambaServer.USER_SHARE);
				}
			});
			// Entering credentials reloads the list and does not close the screen.
			assertTrue(!screen.isFinishing());
		}
		// The entered user name is kept in each screen's own config.
		assertEquals(SambaServer.USER, browse.operation.getUsername());
		assertEquals(SambaServer.USER, edit.smbConfig.getUsername());
	}

	/** A share whose name also occurs in the server's address: each screen keeps only the share part of the path. */
	@Test
	public void shareNamedLikePartOfTheServerGivesTheSharePath() throws Exception {
		SmbConfig server = new SmbConfig();
		server.setHost("smb://" + SERVER);
		server.setDirectory("");
		Intent intent = new Intent().putExtra("com.belsanor.backup.Operation", (Parcelable) server);
		// The share is named 1, a character that also occurs in the server's address, so only a
		// path taken from the share part yields /1/.
		SmbFile share = new SmbFile("smb://" + SERVER + "/1/");

		final BrowseSmbSharesActivity browse = Robolectric.buildActivity(BrowseSmbSharesActivity.class,
				new Intent(intent).setClass(app, BrowseSmbSharesActivity.class)).setup().get();
		final TransportConfigSmbSharesActivity edit = Robolectric.buildActivity(TransportConfigSmbSharesActivity.class,
				new Intent(intent).setClass(app, TransportConfigSmbSharesActivity.class)).setup().get();
		ConfigSmbActivity config = Robolectric.buildActivity(ConfigSmbActivity.class,
				TransportType.SMB.createAddIntent(app, 0)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return labels(browse.getListView()).contains(SambaServer.USER_SHARE)
						&& labels(edit.getListView()).contains(SambaServer.USER_SHARE);
			}
		});
		type(config, R.id.txt_location_host, SERVER);
		click(config, R.string.config_button_ok);
		Intent browseRequest = shadowOf(config).getNextStartedActivityForResult().intent;
		// The share is appended to each list, so the last row is this share.
		browse.sharesAdapter.add(new SmbShareItem(browse, share));
		edit.sharesAdapter.add(new SmbShareItem(edit, share));

		// The checks the picks start are held until the paths are read.
		List<Runnable> held = new ArrayList<Runnable>();
		// Async tasks the picks start are queued in held instead of running, so the screens' paths
		// are read before those checks run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		shadowOf(browse.getListView()).performItemClick(browse.sharesAdapter.getCount() - 1);
		shadowOf(edit.getListView()).performItemClick(edit.sharesAdapter.getCount() - 1);
		shadowOf(config).receiveResult(browseRequest, Activity.RESULT_OK,
				new Intent().putExtra("com.belsanor.backup.Path", share.getPath()));
		// Restores the normal executor before the assertions, which need nothing from the held
		// tasks.
		ShadowPausedAsyncTask.overrideExecutor(null);
		SmbConfig opened = shadowOf(browse).getNextStartedActivity().getParcelableExtra("com.belsanor.backup.Operation");
		assertEquals("/1/", opened.getDirectory());
		assertEquals("/1/", edit.smbConfig.getDirectory());
		assertEquals("/1/", ((TextView) config.findViewById(R.id.txt_location_path)).getText().toString());
		// Runs the held checks now, so nothing is left pending when the test ends.
		runAll(held);
	}

	/**
	 * The quick SMB screen keeps its own form when turned; recreated after a browse result, it
	 * browses the same server again.
	 */
	@Test
	public void quickScreenKeepsItsFormWhenTurnedAndItsServerWhenRecreated() throws Exception {
		ActivityController<ConfigSmbActivityQuick> controller = Robolectric.buildActivity(ConfigSmbActivityQuick.class,
				TransportType.SMB.createAddIntent(app, 0)).setup();
		Configuration turned = new Configuration(app.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The change to landscape recreates the activity with its landscape layout.
		controller.configurationChange(turned);
		ConfigSmbActivityQuick quick = controller.get();
		// The turned screen has no host field, so the host is set directly below.
		assertNull(quick.findViewById(R.id.txt_location_host));

		// what picking a found server sets
		quick.host = SERVER;
		click(quick, R.string.config_button_browse);
		Intent browseRequest = shadowOf(quick).getNextStartedActivityForResult().intent;
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// The browse result arrives while the checks it starts are held.
		shadowOf(quick).receiveResult(browseRequest, Activity.RESULT_OK,
				new Intent().putExtra("com.belsanor.backup.Path", "smb://" + SERVER + "/" + SambaServer.GUEST_SHARE + "/"));
		ShadowPausedAsyncTask.overrideExecutor(null);

		// Recreating the screen after the result must keep the server, so browsing again uses the
		// same host.
		quick = controller.recreate().get();
		click(quick, R.string.config_button_browse);
		SmbConfig browsed = shadowOf(quick).getNextStartedActivityForResult().intent.getParcelableExtra("config");
		assertEquals("smb://" + SERVER, browsed.getHost());
		runAll(held);
	}

	/** Runs tasks held back from the background, and then what they post. */
	private static void runAll(List<Runnable> held) {
		// Runs the held tasks in order on the test thread; idle then runs what they posted to the
		// main looper.
		for (Runnable task : held) {
			task.run();
		}
		idle();
	}

	// ---------------------------------------------------------------------------------------------

	private static void click(Activity activity, int textRes) {
		// Looks up the button by its shown text from the decor view. A missing label fails with
		// that text as the message.
		View button = findText(activity.getWindow().getDecorView(), activity.getString(textRes));
		assertNotNull(activity.getString(textRes), button);
		button.performClick();
	}

	private static View findText(View view, String text) {
		// The search goes depth-first, and the first match in child order wins; contentEquals
		// compares against the CharSequence as shown.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Labels of an icon list, without a trailing slash. */
	private static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A list without an adapter yields an empty list, so waits can poll before loading ends.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Items that are not IconListItem fall back to their string form.
			String label = item instanceof IconListItem ? ((IconListItem) item).getLabel() : String.valueOf(item);
			// Drops one trailing slash, so a share listed as "x/" matches the name "x".
			labels.add(label.endsWith("/") ? label.substring(0, label.length() - 1) : label);
		}
		return labels;
	}

	/** Texts shown in a list's rows. */
	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			collectTexts(adapter.getView(i, null, list), texts);
		}
		return texts;
	}

	/**
	 * Collects the text of every TextView under the row, in view order, with one trailing slash
	 * dropped.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString();
			texts.add(text.endsWith("/") ? text.substring(0, text.length() - 1) : text);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static void clickRow(Activity activity, final ListView list, final String label) throws Exception {
		// Polls until the row shows by item label or by row text, since lists fill in the
		// background.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return labels(list).contains(label) || texts(list).contains(label);
			}
		});
		int position = labels(list).indexOf(label);
		// idle after the click runs the work the click posts to the main looper.
		shadowOf(list).performItemClick(position);
		idle();
	}

	private static Dialog waitForDialog(final String title) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// Requires the latest dialog to be showing and to have the given title, so a
				// dialog still closing or a different dialog does not end the wait.
				return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Fills in the credentials dialog's user and password fields and presses its positive button.
	 * idle then runs the work the press posts.
	 */
	private static void enterCredentials(Dialog dialog, String user, String password) {
		((EditText) dialog.findViewById(R.id.settings_username)).setText(user);
		((EditText) dialog.findViewById(R.id.settings_password)).setText(password);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Waits until the activity starts the given screen; screens it started before are passed over. */
	private static Intent waitForStart(final Activity activity, final Class<?> screen) throws Exception {
		// A one-element array lets the anonymous Callable hand the matching intent out. Each poll
		// takes one started intent, so starts of other screens are used up and passed over.
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null && screen.getName().equals(started[0].getComponent().getClassName());
			}
		});
		return started[0];
	}
}
