package com.belsanor.backup.service;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.belsanor.backup.provider.BillingResult;

/**
 * Base class for a single request to
 * {@link BillingService}.
 */
abstract class BillingRequest {
    private BillingService service;
    /**
     * requestId is set by runIfConnected from runRequest's result.
     */
    private long requestId;
    private final int startId;

    /**
     * Requests not tied to a service start pass -1 as startId.
     */
    public BillingRequest(BillingService service, int startId) {
        this.service = service;
        this.startId = startId;
    }

    /**
     * Returns the start ID of this request.
     */
    public int getStartId() {
        return startId;
    }

    /**
     * Runs the specified request if connected to MarketBillingService.
     * Otherwise, if not connected, starts a connection to MarketBillingService and
     * adds the request to a queue to be run later.
     *
     * @return boolean indicating whether the request ran or was queued. It returns false
     * if binding to the MarketBillingService failed.
     */
    public boolean runOrQueue() {
        // Returns true when the request ran or was queued after a successful bind. Returns false
        // only when it could not run and binding failed. A run that threw RemoteException also
        // falls through to bind and queue.
        boolean queued = true;
        if (!runIfConnected()) {
            boolean bindResult = service.bindMarketService();
            if (bindResult) {
                BillingService.pendingRequests.add(this);
            } else {
                queued = false;
            }
        }
        return queued;
    }

    /**
     * Runs the request if we're connected to the MarketBillingService.
     */
    public boolean runIfConnected() {
        Log.d("com.belsanor.backup", BillingService.logTag + ": " + getClass().getSimpleName() + ".runIfConnected()");
        // A null static billingService means there is no connection yet.
        if (BillingService.billingService != null) {
            try {
                requestId = runRequest();
                Log.d("com.belsanor.backup", BillingService.logTag + ": " + getClass().getSimpleName()
                        + ": request id: " + requestId);
                // Only non-negative ids are stored, so only those requests can later get
                // onResponseCode.
                if (requestId >= 0) {
                    BillingService.requestsById.put(requestId, this);
                }
                // Returns true even if the service answered with an error code. Only a
                // RemoteException gives false.
                return true;
            } catch (RemoteException e) {
                onRemoteException(e);
            }
        }
        return false;
    }

    /**
     * Called when this request has failed. Doesn't retry the request.
     */
    protected void onRemoteException(RemoteException e) {
        Log.w("com.belsanor.backup", BillingService.logTag + ": remote billing service crashed");
        BillingService.onServiceCrashed();
    }

    /**
     * Called when this request needs to run.
     */
    protected abstract long runRequest() throws RemoteException;

    /**
     * Called when this request has been completed.
     * @param responseCode the response code from Android Market for this in-app billing operation.
     */
    protected void onResponseCode(BillingResult responseCode) {
    }

    /**
     * Creates a Bundle with the commonly used arguments for the specified
     * <code>method</code>.
     */
    protected final Bundle createRequestBundle(String method) {
        Bundle request = new Bundle();
        // Every request bundle carries the method name, API version 1 and this package's name.
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", service.getPackageName());
        return request;
    }

    /**
     * Logs the response code of the specified bundle as a {@link BillingResult}
     * value.
     */
    protected static void logResponse(String requestName, Bundle response) {
        // A bundle without RESPONSE_CODE reads as 0 here.
        BillingResult result = BillingResult.fromCode(response.getInt("RESPONSE_CODE"));
        Log.i("com.belsanor.backup", BillingService.logTag + ": " + requestName + " received " + result.toString());
    }
}
