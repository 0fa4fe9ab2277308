/*
 * Base type for billing listeners. It carries the Activity used to start the buy page and the
 * Handler onto which PurchaseDatabase posts every callback. Subclasses implement the four
 * callbacks, and each callback runs on that Handler's thread.
 */
package com.belsanor.backup.billing;

import android.app.Activity;
import android.os.Handler;

import com.belsanor.backup.provider.BillingResult;
import com.belsanor.backup.provider.PurchaseState;
import com.belsanor.backup.service.RequestPurchaseRequest;

/**
 * Receives the billing events of the screen that registered it with PurchaseDatabase. Every
 * callback runs on the thread of the observer's Handler.
 */
public abstract class PurchaseObserverBase {
    private final Activity activity;
    private final Handler handler;

    public PurchaseObserverBase(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public final Activity getActivity() {
        return activity;
    }

    public final Handler getHandler() {
        return handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChanged(PurchaseState purchaseState, String itemId);

    public abstract void onPurchaseResult(RequestPurchaseRequest request, BillingResult responseCode);

    public abstract void onRestoreCompleted(BillingResult responseCode);
}
