/*
 * Lists billing response codes whose ordinal serves as the numeric code, so fromCode can turn an
 * int back into a constant.
 */
package com.belsanor.backup.provider;

public enum BillingResult {
    /** Billing response codes */
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR;

    /*
     * Decode from the ordinal, falling back to RESULT_ERROR */
    public static BillingResult fromCode(int value) {
        BillingResult[] modes = BillingResult.values();
        // There are seven constants with codes 0 to 6, so 7 or -1 falls back to RESULT_ERROR.
        if (value < 0 || value >= modes.length) {
            return RESULT_ERROR;
        } else {
            return modes[value];
        }
    }
}
