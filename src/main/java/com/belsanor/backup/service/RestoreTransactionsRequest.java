/*
 * Sends RESTORE_TRANSACTIONS with the common bundle fields and a new nonce. The nonce is dropped
 * again if the remote call throws, and the later response code is handed to PurchaseDatabase.
 */
package com.belsanor.backup.service;

import android.os.Bundle;
import android.os.RemoteException;

import com.belsanor.backup.billing.BillingResponse;
import com.belsanor.backup.billing.PurchaseDatabase;
import com.belsanor.backup.billing.PurchaseParser;
import com.belsanor.backup.provider.BillingResult;

/**
 * A request to Android Market to restore all the transactions for the
 * current user.
 */
public final class RestoreTransactionsRequest extends BillingRequest {
    private long nonce;
    private BillingService service;

    public RestoreTransactionsRequest(BillingService service) {
        super(service, -1 /* startId */);
        this.service = service;
    }

    @Override
    protected long runRequest() throws RemoteException {
        // Kept in a field so onRemoteException removes exactly the nonce that was sent.
        nonce = PurchaseParser.generateNonce();
        Bundle request = createRequestBundle("RESTORE_TRANSACTIONS");
        request.putLong("NONCE", nonce);
        Bundle response = BillingService.billingService.sendBillingRequest(request);
        logResponse("restoreTransactions", response);
        // NO_REQUEST_ID when the response has no REQUEST_ID.
        long requestId = response.getLong("REQUEST_ID", BillingResponse.NO_REQUEST_ID);
        return requestId;
    }

    @Override
    protected void onRemoteException(RemoteException e) {
        super.onRemoteException(e);
        PurchaseParser.removeNonce(nonce);
    }

    @Override
    protected void onResponseCode(BillingResult responseCode) {
        // The base hook does nothing; this one reports the restore outcome, and no request object
        // is passed because a restore is not tied to one item.
        PurchaseDatabase.restoreTransactionsResponseReceived(responseCode);
    }
}
