/*
 * Asks the billing service for purchase details on the given notification ids. A new nonce goes
 * with each request and is dropped again if the remote call throws.
 */
package com.belsanor.backup.service;

import android.os.Bundle;
import android.os.RemoteException;

import com.belsanor.backup.billing.BillingResponse;
import com.belsanor.backup.billing.PurchaseParser;

final class GetPurchaseInformationRequest extends BillingRequest {
    private String[] notifyIds;
    private long nonce;
    private BillingService service;

    public GetPurchaseInformationRequest(BillingService service, int startId, String[] notifyIds) {
        super(service, startId);
        this.service = service;
        this.notifyIds = notifyIds;
    }

    @Override
    protected long runRequest() throws RemoteException {
        // Kept in a field rather than a local so onRemoteException can remove the same nonce that
        // was sent.
        nonce = PurchaseParser.generateNonce();
        Bundle request = createRequestBundle("GET_PURCHASE_INFORMATION");
        request.putLong("NONCE", nonce);
        request.putStringArray("NOTIFY_IDS", notifyIds);
        Bundle response = BillingService.billingService.sendBillingRequest(request);
        logResponse("getPurchaseInformation", response);
        // Falls back to NO_REQUEST_ID when the response carries no REQUEST_ID.
        long requestId = response.getLong("REQUEST_ID", BillingResponse.NO_REQUEST_ID);
        return requestId;
    }

    @Override
    protected void onRemoteException(RemoteException e) {
        // The base class logs the error and reports the crashed service; the nonce is then removed
        // because this request did not go through.
        super.onRemoteException(e);
        PurchaseParser.removeNonce(nonce);
    }
}
