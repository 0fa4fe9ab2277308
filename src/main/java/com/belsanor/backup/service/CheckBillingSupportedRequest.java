/*
 * Asks the billing service in one synchronous call whether in-app billing is supported and passes
 * the yes or no answer to PurchaseDatabase.
 */
package com.belsanor.backup.service;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.belsanor.backup.billing.BillingResponse;
import com.belsanor.backup.billing.PurchaseDatabase;
import com.belsanor.backup.provider.BillingResult;

final class CheckBillingSupportedRequest extends BillingRequest {
    private BillingService service;

    public CheckBillingSupportedRequest(BillingService service) {
        super(service, -1 /* startId */);
        this.service = service;
    }

    @Override
    protected long runRequest() throws RemoteException {
        Bundle request = createRequestBundle("CHECK_BILLING_SUPPORTED");
        Bundle response = BillingService.billingService.sendBillingRequest(request);
        int responseCode = response.getInt("RESPONSE_CODE");
        Log.i("com.belsanor.backup", BillingService.logTag + ": CheckBillingSupported response code: " +
                BillingResult.fromCode(responseCode));
        // Counts as supported only when the raw code equals the ordinal of RESULT_OK, so this
        // relies on the order in which BillingResult declares its constants.
        boolean supported = (responseCode == BillingResult.RESULT_OK.ordinal());
        PurchaseDatabase.checkBillingSupportedResponse(supported);
        // The answer is fully handled here, so NO_REQUEST_ID is returned; the base class records a
        // request in requestsById only when its id is 0 or more.
        return BillingResponse.NO_REQUEST_ID;
    }
}
