// Stands in for the Market's billing service: billing is supported, no purchase is ever made, restore finds nothing.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class MarketBillingService extends Service {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private long nextRequestId = 1;

    private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            return answer(request);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private synchronized Bundle answer(Bundle request) {
        final Bundle response = new Bundle();
        final String method = request == null ? null : request.getString("BILLING_REQUEST");
        // No API_VERSION is read here: every CHECK_BILLING_SUPPORTED gets RESULT_OK, where the
        // Market answers according to the version asked.
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            response.putInt("RESPONSE_CODE", RESULT_OK);
        } else if ("REQUEST_PURCHASE".equals(method)) {
            // No buy page: the purchase is answered as not made.
            response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        } else if ("RESTORE_TRANSACTIONS".equals(method) || "GET_PURCHASE_INFORMATION".equals(method)
                || "CONFIRM_NOTIFICATIONS".equals(method)) {
            // Accepted; the final answer arrives as a RESPONSE_CODE broadcast, with no purchases.
            final long requestId = nextRequestId++;
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putLong("REQUEST_ID", requestId);
            final Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
            intent.setPackage(request.getString("PACKAGE_NAME"));
            intent.putExtra("request_id", requestId);
            intent.putExtra("response_code", RESULT_OK);
            sendBroadcast(intent);
        } else {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
        }
        return response;
    }
}
