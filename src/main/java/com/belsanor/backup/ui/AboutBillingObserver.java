/*
 * Billing callbacks for the about screen that log each event and act on AboutActivity in two cases
 * only. An unsupported billing service makes the activity show dialog 2, and a PURCHASED state
 * closes the screen. Purchase results are logged by response code, and restore answers do nothing.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.belsanor.backup.billing.PurchaseObserverBase;
import com.belsanor.backup.provider.BillingResult;
import com.belsanor.backup.provider.PurchaseState;
import com.belsanor.backup.service.RequestPurchaseRequest;

final class AboutBillingObserver extends PurchaseObserverBase {
    private AboutActivity aboutActivity;

    public AboutBillingObserver(AboutActivity aboutActivity, Activity activity, Handler handler) {
        super(activity, handler);
        this.aboutActivity = aboutActivity;
    }

    @Override
    public final void onBillingSupported(boolean supported) {
        Log.i("com.belsanor.backup", String.valueOf(AboutActivity.TAG) + " supported: " + supported);
        if (!supported) {
            // Only a false answer acts here; a true answer is just logged.
            this.aboutActivity.showDialog(2);
        }
    }

    @Override
    public final void onPurchaseStateChanged(PurchaseState purchaseState, String itemId) {
        Log.i("com.belsanor.backup", String.valueOf(AboutActivity.TAG) + ".onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
        if (purchaseState == PurchaseState.PURCHASED) {
            // Any item reaching PURCHASED finishes the screen, whatever its id; every other state
            // is only logged.
            this.aboutActivity.finish();
        }
    }

    @Override
    public final void onPurchaseResult(RequestPurchaseRequest request, BillingResult responseCode) {
        Log.d("com.belsanor.backup", String.valueOf(AboutActivity.TAG) + " " + request.itemId + ": " + responseCode);
        // Even RESULT_OK is only logged. The screen closes only when onPurchaseStateChanged
        // reports PURCHASED.
        if (responseCode == BillingResult.RESULT_OK) {
            Log.i("com.belsanor.backup", String.valueOf(AboutActivity.TAG) + ": purchase was successfully sent to server");
        } else if (responseCode == BillingResult.RESULT_USER_CANCELED) {
            Log.i("com.belsanor.backup", String.valueOf(AboutActivity.TAG) + ": user canceled purchase");
        } else {
            Log.i("com.belsanor.backup", String.valueOf(AboutActivity.TAG) + ": purchase failed");
        }
    }

    /**
     * Restore answers need no action on this screen.
     */
    @Override
    public final void onRestoreCompleted(BillingResult billingResult) {
    }
}
