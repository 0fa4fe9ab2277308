/*
 * Starts the purchase of one item. It sends REQUEST_PURCHASE, launches the returned buy page
 * through PurchaseDatabase, and later passes itself with the response code to PurchaseDatabase so
 * the result can be matched to itemId.
 */
package com.belsanor.backup.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.belsanor.backup.billing.BillingResponse;
import com.belsanor.backup.billing.PurchaseDatabase;
import com.belsanor.backup.provider.BillingResult;

public final class RequestPurchaseRequest extends BillingRequest {
    public final String itemId;
    private BillingService service;
    private String developerPayload;

    public RequestPurchaseRequest(BillingService service, String itemId) {
        super(service, -1 /* startId */);
        this.service = service;
        this.itemId = itemId;
        this.developerPayload = null;
    }

    @Override
    protected long runRequest() throws RemoteException {
        Bundle request = createRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID", itemId);
        // DEVELOPER_PAYLOAD is sent only when a payload is set; with the null set in the
        // constructor it is left out.
        if (developerPayload != null) {
            request.putString("DEVELOPER_PAYLOAD", developerPayload);
        }
        Bundle response = BillingService.billingService.sendBillingRequest(request);
        PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
        // Without a PURCHASE_INTENT there is no buy page to show, so the error is logged and
        // NO_REQUEST_ID is returned before anything is launched.
        if (pendingIntent == null) {
            Log.e("com.belsanor.backup", BillingService.logTag +  ": Error with requestPurchase");
            return BillingResponse.NO_REQUEST_ID;
        }

        Intent intent = new Intent(); // А зачем здесь пустой интент?
        PurchaseDatabase.startBuyPageActivity(pendingIntent, intent);

        // Read after the buy page has been started; a missing REQUEST_ID falls back to
        // NO_REQUEST_ID.
        long requestId = response.getLong("REQUEST_ID", BillingResponse.NO_REQUEST_ID);
        return requestId;
    }

    @Override
    protected void onResponseCode(BillingResult responseCode) {
        // Replaces the empty base hook and passes this request along, so PurchaseDatabase knows
        // which itemId the code belongs to.
        PurchaseDatabase.purchaseResponseReceived(this, responseCode);
    }
}
