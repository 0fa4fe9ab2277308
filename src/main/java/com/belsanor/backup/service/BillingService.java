/*
 * Runs as a started service that sends billing requests to the Market billing service and handles
 * the answers. Each start intent either creates a request, records signed purchase data, or routes
 * a response code to the request stored under its ID. Requests go through runOrQueue, and those in
 * the static pendingRequests list run once onServiceConnected stores the binder in the static
 * billingService field. runPendingRequests then drains the list and stops the service up to the
 * highest start ID it ran. Purchase records go to PurchaseDatabase, and their notification IDs are
 * confirmed afterwards.
 */
package com.belsanor.backup.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.belsanor.backup.billing.PurchaseDatabase;
import com.belsanor.backup.billing.PurchaseParser;
import com.belsanor.backup.billing.PurchaseRecord;
import com.belsanor.backup.provider.BillingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Proxies billing requests to Market's MarketBillingService. All billing requests are asynchronous; responses
 * arrive as intents through {@link com.belsanor.backup.receiver.BillingReceiver}, which starts this service again.
 */
public class BillingService extends Service implements ServiceConnection {

    static final String logTag = BillingService.class.getSimpleName();

    /**
     * The interface to Market's MarketBillingService.
     */
    static IMarketBillingService billingService;

    /**
     * Maps request IDs to the requests object.
     */
    static HashMap requestsById = new HashMap();

    /**
     * A queue for requests that are waiting for a connection to Market.
     */
    static LinkedList pendingRequests = new LinkedList();

    /**
     * Attaches a base context so an instance can act as a Context without being started by the
     * system.
     */
    public final void setContext(Context context) {
        attachBaseContext(context);
    }

    /**
     * Drops the binding to a crashed MarketBillingService, so the next request binds again.
     */
    static void onServiceCrashed() {
        billingService = null;
    }

    /*
     * Called once the MarketBillingService is bound; runs the queued requests.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("com.belsanor.backup", logTag + ": Billing service connected");
        // The binder is kept in a static field, where request classes such as
        // ConfirmNotificationsRequest read it. It is set before the queue runs so those requests
        // can send.
        BillingService.billingService = IMarketBillingService.Stub.asInterface(service);
        runPendingRequests();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.w("com.belsanor.backup", logTag + ": Billing service disconnected");
        // Clearing the field makes later requests wait in the queue until a new connection is
        // made.
        billingService = null;
    }

    /**
     * We don't support binding to this service, only starting the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Since the service can be started multiple times, the startId is used as a sequence number to track requests.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        // The startId is handed to the requests made here; runPendingRequests later passes the
        // highest one that ran to stopSelf.
        String action = intent.getAction();
        Log.i("com.belsanor.backup", logTag + ".handleCommand() action: " + action);
        if ("com.example.dungeons.CONFIRM_NOTIFICATION".equals(action)) {
            String[] notifyIds = intent.getStringArrayExtra("notification_id");
            confirmNotifications(startId, notifyIds);
        } else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            // The single ID from BillingReceiver is wrapped in an array because the request takes
            // a list of IDs.
            String[] notifyIds = new String[]{
                    notifyId
            };
            new GetPurchaseInformationRequest(this, startId, notifyIds).runOrQueue();
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            handlePurchaseData(startId, signedData, signature);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            long requestId = intent.getLongExtra("request_id", -1);
            int responseCodeIndex = intent.getIntExtra("response_code",
                    BillingResult.RESULT_ERROR.ordinal());
            // The code arrives as an ordinal index and is mapped back to a BillingResult; a
            // missing extra was already given the error ordinal.
            BillingResult responseCode = BillingResult.fromCode(responseCodeIndex);
            BillingRequest request = (BillingRequest) requestsById.get(requestId);
            if (request != null) {
                Log.d("com.belsanor.backup", logTag + ": " + responseCode);
                request.onResponseCode(responseCode);
            }
            // The entry is removed whether or not a request was found, so each response code is
            // handled at most once.
            requestsById.remove(requestId);
        }
    }

    /**
     * Binds to the MarketBillingService and returns true if the bind succeeded.
     */
    final boolean bindMarketService() {
        try {
            Log.i("com.belsanor.backup", logTag + ": binding to Market billing service");
            // Binds with BIND_AUTO_CREATE to the billing service in the com.android.vending
            // package, with this object receiving the connection callbacks. A false result and a
            // SecurityException both give false.
            boolean bindResult = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this,
                    BIND_AUTO_CREATE);
            if (bindResult) {
                return true;
            } else {
                Log.e("com.belsanor.backup", logTag + ": Could not bind to service.");
            }
        } catch (SecurityException e) {
            Log.e("com.belsanor.backup", logTag + ": Security exception: " + e);
        }
        return false;
    }

    /**
     * Unbinds from MarketBillingService.
     */
    public final void unbindMarketService() {
        try {
            // unbindService throws IllegalArgumentException when no binding exists; ignoring it
            // lets this be called in any state.
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // The service was not bound.
        }
    }

    /**
     * Checks if in-app billing is supported.
     */
    public final boolean checkBillingSupported() {
        return new CheckBillingSupportedRequest(this).runOrQueue();
    }

    /**
     * Requests that the given item be offered to the user for purchase.
     *
     * @param productId fully qualified product ID
     */
    public final boolean requestPurchase(String productId) {
        return new RequestPurchaseRequest(this, productId).runOrQueue();
    }

    /**
     * Requests transaction information for all managed items.
     */
    public final boolean restoreTransactions() {
        return new RestoreTransactionsRequest(this).runOrQueue();
    }

    private boolean confirmNotifications(int startId, String[] notifyIds) {
        // Used for IDs from parsed purchase data and for the CONFIRM_NOTIFICATIONS action, with
        // the start ID of the intent that caused it.
        return new ConfirmNotificationsRequest(this, startId, notifyIds).runOrQueue();
    }

    /**
     * Records the purchases contained in the signed data, then confirms their notifications with Market.
     *
     * @param startId used as a sequence number
     * @param signedData signed purchase data
     * @param signature signature for the signed data
     */
    private void handlePurchaseData(int startId, String signedData, String signature) {
        // A null result from PurchaseParser ends handling with nothing recorded or confirmed.
        ArrayList records = PurchaseParser.parse(signedData, signature);
        if (records == null) {
            return;
        }

        // Send all the purchase information to the purchase database.
        ArrayList notifyList = new ArrayList();
        for (Iterator it = records.iterator(); it.hasNext(); ) {
            PurchaseRecord r = (PurchaseRecord) it.next();
            // Records without a notification ID are still recorded but not confirmed.
            if (r.notificationId != null) {
                notifyList.add(r.notificationId);
            }
            PurchaseDatabase.recordPurchase(this, r.purchaseState, r.productId, r.orderId, r.purchaseTime,
                    r.developerPayload);
        }

        // Confirm the received notifications with Market.
        if (!notifyList.isEmpty()) {
            // All IDs from one signed payload are confirmed in a single request.
            String[] notifyIds = (String[]) notifyList.toArray(new String[notifyList.size()]);
            confirmNotifications(startId, notifyIds);
        }
    }

    /**
     * Runs the pending requests. If a request cannot run yet, binds to Market; once the queue is empty, stops the
     * service with the highest startId that was run.
     */
    private void runPendingRequests() {
        // -1 means no request has run, so stopSelf is skipped when the queue was empty from the
        // start.
        int maxStartId = -1;
        while (true) {
            // peek leaves the request queued, so one that cannot run yet stays first and runs once
            // a connection exists.
            BillingRequest request = (BillingRequest) pendingRequests.peek();
            if (request == null) {
                if (maxStartId >= 0) {
                    Log.i("com.belsanor.backup", logTag + ": stopping service, startId: " + maxStartId);
                    // stopSelf(int) stops the service only if this is its most recent start ID, so
                    // a newer start keeps it running.
                    stopSelf(maxStartId);
                }
                return;
            }
            // A request that cannot run ends the draining. The method then binds, and
            // onServiceConnected calls it again.
            if (!request.runIfConnected()) {
                break;
            }
            pendingRequests.remove();
            if (maxStartId < request.getStartId()) {
                maxStartId = request.getStartId();
            }
        }
        bindMarketService();
    }
}
