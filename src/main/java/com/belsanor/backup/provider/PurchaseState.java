package com.belsanor.backup.provider;

public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED;

    /** Decode from the ordinal, falling back to {@link #CANCELED}. */
    public static PurchaseState fromCode(int value) {
        // Decoding relies on declaration order: 0 PURCHASED, 1 CANCELED, 2 REFUNDED. Reordering
        // the constants changes the meaning of stored codes.
        final PurchaseState[] modes = PurchaseState.values();
        if (value < 0 || value >= modes.length) {
            return CANCELED;
        } else {
            return modes[value];
        }
    }
}
