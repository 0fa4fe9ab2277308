/*
 * Immutable value holding one order read by PurchaseParser.parse. notificationId and
 * developerPayload may be null, and orderId may be empty, when the signed data lacks them.
 */
package com.belsanor.backup.billing;

import com.belsanor.backup.provider.PurchaseState;

/**
 * One order of the signed purchase data.
 */
public final class PurchaseRecord {
    public final PurchaseState purchaseState;
    public final String notificationId;
    public final String productId;
    public final String orderId;
    public final long purchaseTime;
    public final String developerPayload;

    public PurchaseRecord(PurchaseState purchaseState, String notificationId, String productId,
            String orderId, long purchaseTime, String developerPayload) {
        this.purchaseState = purchaseState;
        this.notificationId = notificationId;
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
    }
}
