/*
 * Passes billing-service results to a single registered PurchaseObserverBase and stores purchases.
 * Each relay method reads the observer under the class lock, then posts the callback to the
 * observer's Handler, so it runs on that Handler's thread. When no observer is registered the
 * result is dropped, but recordPurchase still stores the purchase. recordPurchase writes to
 * PurchaseStore on a new thread before it notifies anyone, so the observer learns of a state only
 * after the row is stored. startBuyPageActivity instead uses the observer's activity directly, on
 * the caller's thread.
 */
package com.belsanor.backup.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.belsanor.backup.provider.BillingResult;
import com.belsanor.backup.provider.PurchaseState;
import com.belsanor.backup.provider.PurchaseStore;
import com.belsanor.backup.service.RequestPurchaseRequest;

/**
 * Hands the answers of the billing service to the one registered observer and records purchases
 * in the PurchaseStore.
 */
public final class PurchaseDatabase {
    private static final String TAG = "PurchaseDatabase";

    /**
     * The only observer. It is null when no screen listens and is accessed only through the
     * synchronized register, unregister and getObserver.
     */
    private static PurchaseObserverBase observer;

    private PurchaseDatabase() {
    }

    /**
     * Replaces any earlier observer, so only the screen that registered last gets callbacks.
     */
    public static synchronized void register(PurchaseObserverBase purchaseObserver) {
        observer = purchaseObserver;
    }

    /**
     * After this the relay methods drop results, but callbacks already posted still run, because
     * each one holds its own observer reference.
     */
    public static synchronized void unregister() {
        observer = null;
    }

    private static synchronized PurchaseObserverBase getObserver() {
        return observer;
    }

    public static void checkBillingSupportedResponse(final boolean supported) {
        // The observer is read once into a local, so the posted Runnable calls that same instance
        // even if unregister runs before it executes.
        final PurchaseObserverBase o = getObserver();
        if (o != null) {
            o.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    o.onBillingSupported(supported);
                }
            });
        }
    }

    /**
     * Starts the Market's buy page from the observer's activity.
     */
    public static void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        final PurchaseObserverBase o = getObserver();
        if (o == null) {
            Log.e("com.belsanor.backup", TAG + ": no observer to start the buy page");
            return;
        }
        try {
            // The intent fills in the pending intent, and a flag mask, flag values and extra flags
            // of zero leave its flags unchanged.
            o.getActivity().startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e("com.belsanor.backup", TAG + ": error starting the buy page", e);
        }
    }

    public static void purchaseResponseReceived(final RequestPurchaseRequest request, final BillingResult responseCode) {
        final PurchaseObserverBase o = getObserver();
        if (o != null) {
            o.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    o.onPurchaseResult(request, responseCode);
                }
            });
        }
    }

    public static void restoreTransactionsResponseReceived(final BillingResult responseCode) {
        final PurchaseObserverBase o = getObserver();
        if (o != null) {
            o.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    o.onRestoreCompleted(responseCode);
                }
            });
        }
    }

    /**
     * Stores the purchase on a background thread, then tells the observer the new state.
     */
    public static void recordPurchase(final Context context, final PurchaseState purchaseState,
            final String productId, final String orderId, final long purchaseTime, final String developerPayload) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new store is opened per call and closed in finally even if the write throws;
                // such an exception ends the thread, so the observer is not notified.
                final PurchaseStore store = new PurchaseStore(context);
                try {
                    store.recordPurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
                } finally {
                    store.close();
                }
                // The observer is looked up only after the write, so a screen that registered
                // during the write is still told.
                final PurchaseObserverBase o = getObserver();
                if (o != null) {
                    o.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            o.onPurchaseStateChanged(purchaseState, productId);
                        }
                    });
                }
            }
        }).start();
    }
}
