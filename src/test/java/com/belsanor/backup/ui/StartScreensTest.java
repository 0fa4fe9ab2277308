/*
 * Drives the start-up screens under Robolectric against the real application object: application
 * set-up, the EULA launch screen, the licence check, the main menu, About and the transport type
 * list, plus the premium rules of the License implementations. Most tests build an activity with
 * setup(), act on it through its real views, then read the next started intent from the activity's
 * shadow with next(). Screens whose data or answer arrives later are polled with idle(), which
 * sleeps briefly and then drains the main looper. useEngine and version rewrite shared application
 * state, the engine field and the payment preference, that the License checks read, so they must
 * run before the screen or check under test.
 */
package com.belsanor.backup.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.config.FtpConfig;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.license.License;
import com.belsanor.backup.license.LocalBackupEngine;
import com.belsanor.backup.license.VersionLicense;
import com.belsanor.backup.model.TransportSummary;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.provider.BackupTaskTable;
import com.belsanor.backup.provider.PurchaseState;
import com.belsanor.backup.provider.PurchaseStore;
import com.belsanor.backup.provider.TransportConfigTable;

import java.util.List;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Start of the app: application set-up, EULA gate, licence gate, main menu, About, transport types
 * and the premium rules behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

	/**
	 * The application Robolectric creates for each test; because it is rebuilt per test, an engine
	 * swapped in by reflection does not leak into other tests.
	 */
	private final BackupApplication app = (BackupApplication) RuntimeEnvironment.getApplication();

	@Test
	public void applicationSetsUpCrashReportingAndReleaseEngine() {
		// With no swap, the engine is a LocalBackupEngine;
		// premiumTransportsFollowEditionAndPurchase relies on this engine allowing every
		// transport.
		assertTrue(app.getBackupEngine() instanceof LocalBackupEngine);
		// ACRA keeps its senders in a static list, so reflection is the only way to check that
		// set-up registered exactly one sender, a CrashReportListener, and installed the
		// ErrorReporter as the default uncaught handler.
		List<?> senders = ReflectionHelpers.getStaticField(ErrorReporter.class, "mReportSenders");
		assertEquals(1, senders.size());
		assertEquals("com.belsanor.backup.CrashReportListener", senders.get(0).getClass().getName());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
	}

	@Test
	public void acceptingTheEulaStoresTheFlagAndOpensTheLicenceCheck() throws Exception {
		// setup() runs create, start and resume, so the EULA view is inflated and its text is set
		// before the checks.
		Activity eula = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		String text = ((TextView) eula.findViewById(R.id.eula_text)).getText().toString();
		assertFalse(text.trim().isEmpty());
		// No '<' left in the text means any markup in the EULA source was rendered rather than
		// shown raw.
		assertFalse(text.contains("<"));

		// button() finds the view by its visible label, so changing the string resource changes
		// which button gets clicked.
		button(eula, R.string.btn_accept).performClick();
		assertTrue(eula.isFinishing());
		assertEquals(LicenseActivity.class.getName(), next(eula).getComponent().getClassName());
		// The flag may be written after the click returns, so poll up to 50 times with 20 ms
		// sleeps, about one second, before asserting.
		for (int i = 0; i < 50 && !eulaAccepted(); i++) {
			idle(20);
		}
		assertTrue(eulaAccepted());
	}

	@Test
	public void decliningTheEulaClosesIt() {
		Activity eula = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		button(eula, R.string.btn_decline).performClick();
		assertTrue(eula.isFinishing());
		// Declining starts nothing: the shadow's queue of started intents is empty, so next()
		// returns null.
		assertNull(next(eula));
		assertFalse(eulaAccepted());
	}

	@Test
	public void anAcceptedEulaIsSkipped() {
		// commit() writes synchronously, unlike apply(), so LaunchActivity already sees the flag
		// on its first create.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("accepted_eula", true).commit();
		Activity eula = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// With the flag set, the activity finishes at once without inflating the EULA view and
		// goes straight to the licence check.
		assertTrue(eula.isFinishing());
		assertNull(eula.findViewById(R.id.eula_text));
		assertEquals(LicenseActivity.class.getName(), next(eula).getComponent().getClassName());
	}

	@Test
	public void refusedLicenceOffersCheckAgainAndBuy() throws Exception {
		LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
		// idle(0) drains the main looper without sleeping, so the licence check's answer reaches
		// the screen before the asserts.
		idle(0);
		assertEquals(app.getString(R.string.license_not_licensed), license.statusText.getText().toString());
		assertEquals(View.VISIBLE, license.checkButton.getVisibility());
		assertEquals(View.VISIBLE, license.buyButton.getVisibility());
		assertEquals(View.GONE, license.progressBar.getVisibility());
		assertFalse(license.isFinishing());

		// Check again runs a new check: the screen goes back to checking until the answer is in.
		license.statusText.setText("");
		// The text was cleared just before, so reading the checking message proves the click
		// itself wrote it rather than a leftover.
		license.checkButton.performClick();
		assertEquals(app.getString(R.string.checking_license), license.statusText.getText().toString());
		assertEquals(View.GONE, license.checkButton.getVisibility());
		// The repeated check gets the same refusal, which restores the refused layout with the
		// check button visible again.
		idle(0);
		assertEquals(app.getString(R.string.license_not_licensed), license.statusText.getText().toString());
		assertEquals(View.VISIBLE, license.checkButton.getVisibility());

		// Buy starts exactly one ACTION_VIEW intent for the pro package's store page; the second
		// next() returning null proves nothing else was started.
		license.buyButton.performClick();
		Intent store = next(license);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://market.android.com/details?id=com.belsanor.backup.pro", store.getDataString());
		assertNull(next(license));
	}

	@Test
	public void mainBackupAndRestoreOpenTransportTypesInThatMode() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both buttons open the same TransportTypesActivity; only the Operation extra differs,
		// "backup" or "restore".
		button(main, R.string.btn_backup).performClick();
		Intent backup = next(main);
		assertEquals(TransportTypesActivity.class.getName(), backup.getComponent().getClassName());
		assertEquals("backup", backup.getStringExtra("com.belsanor.backup.Operation"));
		button(main, R.string.btn_restore).performClick();
		assertEquals("restore", next(main).getStringExtra("com.belsanor.backup.Operation"));
	}

	@Test
	public void debugEngineVersionMenuSwitchesAndPersists() {
		// The menu states checked below come from a VersionLicense engine swapped in by reflection
		// before the activity is built.
		useEngine(new VersionLicense(app));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A MenuBuilder built on the activity lets the menu callbacks run directly and items be
		// looked up by id.
		MenuBuilder menu = new MenuBuilder(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		main.onPrepareOptionsMenu(menu);
		// Before any choice, item 1 starts disabled and item 3 enabled.
		assertFalse(menu.findItem(1).isEnabled());
		assertTrue(menu.findItem(3).isEnabled());

		// Choosing items 3 then 6 flips the states: after onPrepareOptionsMenu runs again, item 1
		// becomes enabled while items 3 and 6 turn disabled.
		main.onOptionsItemSelected(menu.findItem(3));
		main.onOptionsItemSelected(menu.findItem(6));
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(1).isEnabled());
		assertFalse(menu.findItem(3).isEnabled());
		assertFalse(menu.findItem(6).isEnabled());

		// A fresh VersionLicense reads the persisted choice, proving the selection was stored and
		// not only held by the running menu.
		License reread = new VersionLicense(app);
		assertTrue(reread.isPaid());
		assertFalse(reread.isPro());
		assertTrue(reread.isCisco());

		// About and Exit are ordinary resource-id items: About starts AboutActivity, Exit finishes
		// the main screen.
		main.onOptionsItemSelected(menu.findItem(R.id.menu_about));
		assertEquals(AboutActivity.class.getName(), next(main).getComponent().getClassName());
		main.onOptionsItemSelected(menu.findItem(R.id.menu_exit));
		assertTrue(main.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionSummary() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The summary has the same shape describeVersion returns in
		// premiumTransportsFollowEditionAndPurchase; with the release engine it reads Pro, and no
		// purchase preference is added.
		assertEquals("1.0 Google/Pro", about.findPreference("about_version").getSummary().toString());
		assertNull(about.findPreference("purchase"));

		// Its EULA entry opens the EULA screen, which shows the text.
		PreferenceScreen screen = about.getPreferenceScreen();
		// The click goes by adapter position: the EULA item is the last entry of the preference
		// screen, so count - 1 reaches it, and adding a preference after it would make this click
		// hit a different entry.
		screen.onItemClick(null, null, screen.getPreferenceCount() - 1, 0);
		Intent intent = next(about);
		assertEquals(EulaActivity.class.getName(), intent.getComponent().getClassName());
		// The captured intent is fed into a new EulaActivity, so the screen is built exactly as
		// About would open it.
		Activity eula = Robolectric.buildActivity(EulaActivity.class, intent).setup().get();
		String text = ((TextView) eula.findViewById(R.id.eula_text)).getText().toString();
		assertFalse(text.trim().isEmpty());
		assertFalse(text.contains("<"));
	}

	@Test
	public void eachTransportTypeOpensItsScreenInBothModes() {
		// With no saved tasks, every row in backup mode opens the same component that
		// createAddIntent builds for its type and forwards the operation.
		TransportTypesActivity backup = transportTypes("backup");
		for (int i = 0; i < 4; i++) {
			TransportType type = click(backup, i);
			Intent intent = next(backup);
			assertEquals(type.name(), type.createAddIntent(backup, 0).getComponent(), intent.getComponent());
			assertEquals("backup", intent.getStringExtra("com.belsanor.backup.Operation"));
		}

		// In restore mode the rows start their screen for a result, so the intent is read from the
		// for-result queue and compared with createRestoreIntent.
		TransportTypesActivity restore = transportTypes("restore");
		for (int i = 0; i < 4; i++) {
			TransportType type = click(restore, i);
			Intent intent = shadowOf(restore).getNextStartedActivityForResult().intent;
			assertEquals(type.name(), type.createRestoreIntent(restore, 0).getComponent(), intent.getComponent());
		}
		// SD card restore opens the SD card config screen, and FTP restore opens the FTP config
		// editor.
		assertEquals(ConfigSdcardActivity.class.getName(),
				TransportType.SDCARD.createRestoreIntent(restore, 0).getComponent().getClassName());
		assertEquals(TransportConfigFtpActivity.class.getName(),
				TransportType.FTP.createRestoreIntent(restore, 0).getComponent().getClassName());

		// The config the editor returns opens its bucket list.
		FtpConfig config = new FtpConfig();
		// receiveResult pairs this intent with the earlier for-result start, so it must equal the
		// one the FTP row used; an OK result carrying a config makes the types screen open the
		// bucket list.
		shadowOf(restore).receiveResult(TransportType.FTP.createRestoreIntent(restore, 0), Activity.RESULT_OK,
				new Intent().putExtra("com.belsanor.backup.CONFIG", (android.os.Parcelable) config));
		Intent buckets = next(restore);
		assertEquals(BucketListActivity.class.getName(), buckets.getComponent().getClassName());
	}

	@Test
	public void aTypeWithSavedTasksAndConfigsOpensTheirLists() {
		// One saved FTP task and one saved FTP config make the FTP row open the existing lists
		// instead of the add screen or the config editor.
		ContentValues task = new ContentValues();
		task.put("transport_type", "FTP");
		assertNotNull(app.getContentResolver().insert(BackupTaskTable.contentUri, task));
		ContentValues config = new ContentValues();
		config.put("type", "FTP");
		config.put("display_name", "server");
		assertNotNull(app.getContentResolver().insert(TransportConfigTable.CONTENT_URI, config));

		TransportTypesActivity backup = transportTypes("backup");
		// Row 1 is FTP; click() returns the row's type, so the assertion also pins the row order.
		assertEquals(TransportType.FTP, click(backup, 1));
		Intent tasks = next(backup);
		assertEquals(BackupTasksActivity.class.getName(), tasks.getComponent().getClassName());
		// The list screen receives the type name and, in backup mode, the operation as well.
		assertEquals("FTP", tasks.getStringExtra("TRANSPORT_TYPE"));
		assertEquals("backup", tasks.getStringExtra("com.belsanor.backup.Operation"));

		TransportTypesActivity restore = transportTypes("restore");
		assertEquals(TransportType.FTP, click(restore, 1));
		Intent configs = shadowOf(restore).getNextStartedActivityForResult().intent;
		assertEquals(TransportConfigsActivity.class.getName(), configs.getComponent().getClassName());
		assertEquals("FTP", configs.getStringExtra("TRANSPORT_TYPE"));
	}

	@Test
	public void aLockedTypeShowsThePremiumDialog() {
		// Under this engine SD card still opens a screen, while FTP starts nothing and shows the
		// premium dialog instead.
		useEngine(new VersionLicense(app));
		TransportTypesActivity types = transportTypes("backup");
		assertEquals(TransportType.SDCARD, click(types, 0));
		assertNotNull(next(types));

		assertEquals(TransportType.FTP, click(types, 1));
		assertNull(next(types));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.premium_feature_not_available),
				shadowOf(dialog).getMessage().toString());
		// The positive button opens a store search; idle(0) lets the click's handlers run, and the
		// intent is read from the application's shadow because that is where this start is
		// recorded.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pname:com.belsanor.backup", market.getDataString());

		// The paid edition sells the premium item on its About screen.
		app.getSharedPreferences("com.belsanor.backup.SharedPreferences", Context.MODE_PRIVATE).edit()
				.putInt("PAYMENT_VERSION", 3).commit();
		// At payment version 3 a locked row's dialog leads to About instead of the store, started
		// with FLAG_ACTIVITY_NEW_TASK set.
		click(types, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent about = shadowOf(app).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		assertTrue((about.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void premiumTransportsFollowEditionAndPurchase() {
		// summary() builds bare TransportSummary objects with only the type set, so isAllowed is
		// tested apart from any saved data.
		TransportSummary sdcard = summary(TransportType.SDCARD);
		TransportSummary[] premium = { summary(TransportType.FTP), summary(TransportType.DROPBOX),
				summary(TransportType.SMB) };
		// The release engine allows every premium type, while the VersionLicense refuses backup
		// for them but still allows restore.
		License release = app.getBackupEngine();
		License debug = new VersionLicense(app);
		for (TransportSummary s : premium) {
			assertTrue(release.isAllowed("backup", s));
			assertFalse(debug.isAllowed("backup", s));      // Base
			assertTrue(debug.isAllowed("restore", s));
		}
		assertTrue(debug.isAllowed("backup", sdcard));

		version(2);                                          // Pro
		assertTrue(debug.isAllowed("backup", premium[0]));
		// Version 3 alone is not enough: backup stays refused until a purchase is recorded.
		version(3);                                          // Paid, nothing bought yet
		assertFalse(debug.isAllowed("backup", premium[1]));
		assertEquals("1.0 Google/Paid, Unpurchased", debug.describeVersion());

		PurchaseStore store = new PurchaseStore(app);
		// A CANCELED order for the premium item unlocks nothing; the later PURCHASED record
		// unlocks all three types and changes the version text.
		store.recordPurchase("order-1", "premium", PurchaseState.CANCELED, 1L, null);
		assertFalse(debug.isAllowed("backup", premium[1]));
		store.recordPurchase("order-2", "premium", PurchaseState.PURCHASED, 2L, null);
		store.close();
		for (TransportSummary s : premium) {
			assertTrue(debug.isAllowed("backup", s));
		}
		assertEquals("1.0 Google/Paid, Purchased", debug.describeVersion());
		version(1);                                          // Base ignores the purchase
		assertFalse(debug.isAllowed("backup", premium[2]));
	}

	// ---------------------------------------------------------------------------------------------

	private void version(int payment) {
		// Writes the payment preference; the same debug instance changes its answers after each
		// call, so VersionLicense reads it on every check rather than once at construction.
		app.getSharedPreferences("com.belsanor.backup.SharedPreferences", Context.MODE_PRIVATE).edit()
				.putInt("PAYMENT_VERSION", payment).commit();
	}

	/**
	 * Sets only the type name, by reflection; every other field keeps its default.
	 */
	private static TransportSummary summary(TransportType type) {
		TransportSummary summary = new TransportSummary();
		ReflectionHelpers.setField(summary, "type", type.name());
		return summary;
	}

	/**
	 * Replaces the application's engine field, so every screen built afterwards in the same test
	 * sees this License.
	 */
	private void useEngine(License engine) {
		ReflectionHelpers.setField(app, "backupEngine", engine);
	}

	private boolean eulaAccepted() {
		// Reads the same default-preferences key that anAcceptedEulaIsSkipped writes; false when
		// it was never set.
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("accepted_eula", false);
	}

	private TransportTypesActivity transportTypes(String operation) {
		// Builds the list through the activity's own createIntent, then polls up to 100 times at
		// 20 ms, about two seconds, until all four rows are loaded, failing if fewer arrive.
		ActivityController<TransportTypesActivity> controller = Robolectric.buildActivity(
				TransportTypesActivity.class, TransportTypesActivity.createIntent(app, operation)).setup();
		TransportTypesActivity activity = controller.get();
		for (int i = 0; i < 100 && activity.getListAdapter().getCount() < 4; i++) {
			idle(20);
		}
		assertEquals(4, activity.getListAdapter().getCount());
		return activity;
	}

	/**
	 * Clicks a row the way ListView does, with the adapter's row view and id; a disabled row fails
	 * first, so locked types must still be listed as enabled and handled on click.
	 */
	private static TransportType click(TransportTypesActivity activity, int position) {
		ListView list = activity.getListView();
		TransportSummary summary = (TransportSummary) list.getAdapter().getItem(position);
		assertTrue(summary.enabled);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		return summary.getType();
	}

	private static Intent next(Activity activity) {
		// Pops the next intent started with startActivity; each call consumes one entry and
		// returns null once the queue is empty.
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Sleeps first so work running elsewhere can post its result, then runs everything queued on
	 * the main looper; an interrupt becomes a test failure.
	 */
	private static void idle(long sleep) {
		try {
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Finds a button by the text of the given string resource anywhere in the window and fails
	 * with that text as the message if none matches.
	 */
	private static Button button(Activity activity, int text) {
		Button button = find(activity.getWindow().getDecorView(), activity.getString(text));
		assertNotNull(activity.getString(text), button);
		return button;
	}

	/**
	 * Depth-first search that returns the first Button whose text equals the label; contentEquals
	 * compares CharSequence content, so styled text still matches.
	 */
	private static Button find(View view, String text) {
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
