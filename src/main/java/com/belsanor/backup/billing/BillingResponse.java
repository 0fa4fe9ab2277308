/*
 * Two fixed request ids for billing requests that will get no answer; the class holds only these
 * constants and cannot be instantiated.
 */
package com.belsanor.backup.billing;

/**
 * Request ids that stand for "no answer will follow". Both are negative, so BillingRequest never
 * waits for a response code under them.
 */
public final class BillingResponse {

    /** The request got no id from the billing service. */
    public static final long NO_REQUEST_ID = -1;

    /** The request could not be sent. */
    public static final long INVALID_REQUEST_ID = -2;

    private BillingResponse() {
    }
}
