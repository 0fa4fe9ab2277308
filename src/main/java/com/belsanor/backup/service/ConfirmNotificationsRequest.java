/*
 * Sends a CONFIRM_NOTIFICATIONS billing request carrying the given notification IDs through the
 * binder in BillingService's static field. It returns the request ID from the response, or
 * BillingResponse.INVALID_REQUEST_ID when the response has none.
 */
package com.belsanor.backup.service;

import android.os.Bundle;
import android.os.RemoteException;

import com.belsanor.backup.billing.BillingResponse;

/**
 * Confirms the given notifications with Market.
 */
final class ConfirmNotificationsRequest extends BillingRequest {

    private BillingService billingService;

    private String[] notificationIds;

    public ConfirmNotificationsRequest(
            BillingService billingService, int startId, String[] notificationIds) {
        super(billingService, startId);
        this.billingService = billingService;
        this.notificationIds = notificationIds;
    }

    @Override
    protected final long runRequest() throws RemoteException {
        Bundle request = createRequestBundle("CONFIRM_NOTIFICATIONS");
        request.putStringArray("NOTIFY_IDS", notificationIds);
        // This uses the static binder field, not the billingService instance field; the binder is
        // set by onServiceConnected.
        Bundle response = BillingService.billingService.sendBillingRequest(request);
        logResponse("confirmNotifications", response);
        return response.getLong("REQUEST_ID", BillingResponse.INVALID_REQUEST_ID);
    }
}
