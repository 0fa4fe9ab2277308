/*
 * Exercises in-app billing end to end inside one JVM. bindMarket maps the billing bind intent to a
 * recording stub, which forwards each request Bundle to a locally built MarketBillingService, so
 * every request and its response land in requests and responses. Robolectric records startService
 * calls without running them, so settle and run play the system's part: they build a fresh
 * BillingService for each recorded start and idle the main looper. BillingService keeps its
 * connection and pending requests in static fields, which are reset before each test, and the
 * PurchaseDatabase observer is unregistered after it.
 */
package com.belsanor.backup.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingService;
import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.license.License;
import com.belsanor.backup.license.VersionLicense;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.provider.BillingResult;
import com.belsanor.backup.provider.PurchaseState;
import com.belsanor.backup.provider.PurchaseStore;
import com.belsanor.backup.service.BillingService;
import com.belsanor.backup.service.RequestPurchaseRequest;
import com.belsanor.backup.ui.AboutActivity;
import com.belsanor.backup.ui.PurchaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * In-app billing against the Market's billing service of this build (which never sells anything), bound
 * by the test the way Android binds the Market's service.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * The bind action that reaches the billing service; both bindMarket and the unbindable case
	 * key on it.
	 */
	private static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";

	private final BackupApplication app = (BackupApplication) RuntimeEnvironment.getApplication();
	/**
	 * requests and responses fill in step, so entry i of responses answers entry i of requests.
	 */
	private final List<Bundle> requests = new ArrayList<Bundle>();
	private final List<Bundle> responses = new ArrayList<Bundle>();
	/**
	 * Each run passes a new start id, beginning at 1, as the system would for successive starts.
	 */
	private int startId = 1;

	@Before
	public void noConnectionYet() {
		// A crash report from this JVM would go to this machine.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		// These fields are static, so without this reset the previous test's binding and queued
		// requests would carry into this one.
		ReflectionHelpers.setStaticField(BillingService.class, "billingService", null);
		ReflectionHelpers.setStaticField(BillingService.class, "pendingRequests", new LinkedList());
		ReflectionHelpers.setStaticField(BillingService.class, "requestsById", new HashMap());
	}

	@After
	public void forgetObserver() {
		// Unregistering keeps a Recorder from one test from receiving callbacks in the next.
		PurchaseDatabase.unregister();
		System.clearProperty("mail.smtp.host");
	}

	@Test
	public void aboutPurchaseAsksTheMarketAndPremiumStaysLocked() {
		// bindMarket must run before the activity binds, because the shadow mapping only answers
		// later bindService calls.
		bindMarket();
		License paid = paidEngine();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		click(about, "purchase");
		settle();

		assertEquals(2, requests.size());
		// The support check is answered before the purchase request is sent, so its request and
		// response sit at index 0.
		assertEquals("CHECK_BILLING_SUPPORTED", requests.get(0).getString("BILLING_REQUEST"));
		assertEquals(BillingResult.RESULT_OK.ordinal(), responses.get(0).getInt("RESPONSE_CODE"));
		assertEquals("REQUEST_PURCHASE", requests.get(1).getString("BILLING_REQUEST"));
		assertEquals("premium", requests.get(1).getString("ITEM_ID"));
		assertEquals("com.belsanor.backup.pro", requests.get(1).getString("PACKAGE_NAME"));

		// The local service never completes a sale, so no dialog appears and the license stays
		// unpurchased.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(about.isFinishing());
		assertFalse(paid.hasPurchasedPremium());
		assertEquals("1.0 Google/Paid, Unpurchased", paid.describeVersion());
	}

	@Test
	public void withoutTheMarketServiceAboutCannotConnect() {
		// Binding this action now fails, which is the path that shows the cannot-connect dialog.
		shadowOf(app).declareActionUnbindable(BIND);
		paidEngine();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		click(about, "purchase");
		settle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.billing_cannot_connect_message), shadowOf(dialog).getMessage().toString());
		// Confirming the dialog is what finishes the activity, once the looper has run.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(about.isFinishing());
	}

	@Test
	public void purchaseScreenRestoresOnFirstUseThenShowsItsContent() {
		bindMarket();
		// A fresh preference store has no db_initialized flag, so this first start restores
		// transactions and then sets the flag.
		PurchaseActivity first = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
		settle();

		assertEquals(app.getString(R.string.billing_restoring_transactions), ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("RESTORE_TRANSACTIONS"));
		assertTrue(first.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
		assertEquals(View.VISIBLE, first.findViewById(R.id.billing_content).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.billing_init_progress).getVisibility());

		first.onClickBuy(null);
		settle();
		// The purchase request is the last one recorded; earlier entries belong to the restore.
		Bundle buy = requests.get(requests.size() - 1);
		assertEquals("REQUEST_PURCHASE", buy.getString("BILLING_REQUEST"));
		assertEquals("premium", buy.getString("ITEM_ID"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(first.isFinishing());
		assertFalse(app.getBackupEngine().hasPurchasedPremium());
		// The menu item goes through onOptionsItemSelected as a RoboMenuItem, and its request
		// names the test product android.test.refunded instead of premium.
		first.onOptionsItemSelected(new RoboMenuItem(R.id.android_test_refunded));
		settle();
		assertEquals("android.test.refunded", requests.get(requests.size() - 1).getString("ITEM_ID"));

		// Later starts find their purchases restored already.
		requests.clear();
		// requests was cleared just before, so the count below sees only this start's requests.
		PurchaseActivity later = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
		settle();
		assertEquals(0, count("RESTORE_TRANSACTIONS"));
		assertEquals(View.VISIBLE, later.findViewById(R.id.billing_content).getVisibility());
	}

	@Test
	public void aResponseCodeReachesTheRequestItAnswers() {
		bindMarket();
		Recorder observer = new Recorder();
		PurchaseDatabase.register(observer);
		// Calling restoreTransactions on the service directly keeps any screen out of the response
		// path.
		BillingService service = Robolectric.buildService(BillingService.class).create().get();
		assertTrue(service.restoreTransactions());
		shadowOf(Looper.getMainLooper()).idle();

		// The Market answers by broadcast; BillingReceiver hands the answer to BillingService.
		long requestId = responses.get(0).getLong("REQUEST_ID");
		Intent answer = nextBillingStart();
		assertEquals("com.android.vending.billing.RESPONSE_CODE", answer.getAction());
		assertEquals(requestId, answer.getLongExtra("request_id", -1));
		// A copy is kept so that the same answer can be delivered a second time after the first
		// has been handled.
		Intent again = new Intent(answer);
		run(answer);
		// events.toString() gives a bracketed list; stripping the brackets turns a single event
		// into a plain string.
		assertEquals("restore " + BillingResult.RESULT_OK, observer.events.toString().replaceAll("[\\[\\]]", ""));

		// An answered request, or one never made, gets nothing more.
		run(again);
		// A request id that was never issued, 100 past the real one, checks that unknown ids are
		// dropped as well.
		app.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(app.getPackageName())
				.putExtra("request_id", requestId + 100).putExtra("response_code", 1));
		settle();
		// Still one event, so neither the repeat nor the unknown id reached the observer.
		assertEquals(1, observer.events.size());
	}

	@Test
	public void aMarketNotificationAsksForItsPurchaseInformation() {
		bindMarket();
		// The broadcast is limited to the app's package, so only its own receiver gets it.
		app.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(app.getPackageName())
				.putExtra("notification_id", "n7"));
		settle();
		assertEquals(1, requests.size());
		assertEquals("GET_PURCHASE_INFORMATION", requests.get(0).getString("BILLING_REQUEST"));
		assertEquals("n7", requests.get(0).getStringArray("NOTIFY_IDS")[0]);
		// Only the presence of NONCE is checked, not its value.
		assertTrue(requests.get(0).containsKey("NONCE"));
	}

	@Test
	public void aPurchaseWhoseSignatureDoesNotVerifyIsNotRecorded() {
		bindMarket();
		Recorder observer = new Recorder();
		PurchaseDatabase.register(observer);
		// The nonce comes from PurchaseParser, so the data carries a nonce the app issued; the
		// fixed signature is what the assertions below expect to be rejected.
		long nonce = PurchaseParser.generateNonce();
		String data = "{\"nonce\":" + nonce + ",\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\","
				+ "\"packageName\":\"com.belsanor.backup.pro\",\"productId\":\"premium\",\"purchaseTime\":1,"
				+ "\"purchaseState\":0}]}";
		app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(app.getPackageName())
				.putExtra("inapp_signed_data", data).putExtra("inapp_signature", "c2lnbmF0dXJl"));
		// Idling delivers the broadcast; the receiver's start of BillingService is then fetched
		// and checked to carry the signed data unchanged before it runs.
		shadowOf(Looper.getMainLooper()).idle();
		Intent changed = nextBillingStart();
		assertEquals(data, changed.getStringExtra("inapp_signed_data"));
		run(changed);
		settle();

		// A new PurchaseStore reads what was persisted, and it is closed before the remaining
		// checks.
		PurchaseStore store = new PurchaseStore(app);
		assertEquals(0, store.getPurchasedItems().length);
		store.close();
		assertFalse(app.getBackupEngine().hasPurchasedPremium());
		assertTrue(observer.events.isEmpty());
		assertTrue(requests.isEmpty());      // nothing is confirmed to the Market
	}

	// ---------------------------------------------------------------------------------------------

	/** Binds the Market's billing service, recording what is asked of it. */
	private void bindMarket() {
		// The local service supplies the answers; only its binder is wrapped.
		MarketBillingService market = Robolectric.buildService(MarketBillingService.class).create().get();
		final IMarketBillingService marketBinder = IMarketBillingService.Stub.asInterface(market.onBind(new Intent(BIND)));
		IMarketBillingService.Stub recording = new IMarketBillingService.Stub() {
			@Override
			public Bundle sendBillingRequest(Bundle request) throws android.os.RemoteException {
				requests.add(request);
				Bundle response = marketBinder.sendBillingRequest(request);
				responses.add(response);
				return response;
			}
		};
		// The package-qualified bind intent maps to this component and stub, so binding returns
		// the recorder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", MarketBillingService.class.getName()), recording);
	}

	private License paidEngine() {
		// commit writes synchronously, so the value is stored before VersionLicense is
		// constructed.
		app.getSharedPreferences("com.belsanor.backup.SharedPreferences", Context.MODE_PRIVATE).edit()
				.putInt("PAYMENT_VERSION", 3).commit();
		License paid = new VersionLicense(app);
		// Replaces the application's backupEngine field by reflection, so the screens under test
		// see this license.
		ReflectionHelpers.setField(app, "backupEngine", paid);
		return paid;
	}

	private static void click(PreferenceActivity activity, String key) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		// Only the root screen's direct preferences are searched, and the index doubles as the
		// list position passed to onItemClick.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (key.equals(screen.getPreference(i).getKey())) {
				screen.onItemClick(null, null, i, 0);
				return;
			}
		}
		// The key that was not found becomes the assertion message.
		throw new AssertionError(key);
	}

	private int count(String method) {
		int n = 0;
		for (Bundle request : requests) {
			if (method.equals(request.getString("BILLING_REQUEST"))) {
				n++;
			}
		}
		return n;
	}

	/** Runs posted work and hands every start of BillingService (from BillingReceiver) to the service. */
	private void settle() {
		// Twenty rounds bound the chain: each round idles the looper and runs at most one
		// BillingService start, so replies that trigger further starts are followed up to twenty
		// deep.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent start = nextBillingStart();
			if (start != null) {
				run(start);
			}
		}
	}

	private Intent nextBillingStart() {
		Intent intent;
		// Starts of other services are consumed and discarded during the search; null means the
		// queue is empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null
					&& BillingService.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	private void run(Intent start) {
		// Each start builds a new service instance, so any state that must survive between starts
		// lives in BillingService's static fields.
		Robolectric.buildService(BillingService.class, start).create().startCommand(0, startId++);
		// Idling after the command lets work that the service posted to the main thread run before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Records each observer callback as text, in delivery order, so tests can compare them
	 * exactly.
	 */
	private static final class Recorder extends PurchaseObserverBase {
		final List<String> events = new ArrayList<String>();

		Recorder() {
			// A bare Activity and a Handler on the main looper are enough for the base
			// constructor.
			super(new Activity(), new Handler(Looper.getMainLooper()));
		}

		@Override
		public void onBillingSupported(boolean supported) {
			events.add("supported " + supported);
		}

		@Override
		public void onPurchaseStateChanged(PurchaseState purchaseState, String itemId) {
			events.add("state " + purchaseState + " " + itemId);
		}

		@Override
		public void onPurchaseResult(RequestPurchaseRequest request, BillingResult responseCode) {
			events.add("purchase " + request.itemId + " " + responseCode);
		}

		@Override
		public void onRestoreCompleted(BillingResult responseCode) {
			events.add("restore " + responseCode);
		}
	}
}
