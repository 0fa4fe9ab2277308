/*
 * Immutable result handed back from a ListBucketsTask run.
 */
package com.belsanor.backup.ui;

import java.util.ArrayList;

/**
 * Result of one bucket listing: code 0 with the rows, or an error code (512 failure, 513 unknown
 * host, 514 access denied) with no rows.
 */
final class TransportListResult {
    final int code;
    final ArrayList<ListItem> items;

    /**
     * The task argument only picks this constructor and is not stored.
     */
    TransportListResult(ListBucketsTask task, ArrayList<ListItem> items) {
        this.code = 0;
        this.items = items;
    }

    TransportListResult(ListBucketsTask task, int code) {
        this.code = code;
        // items is null on every error code, so check code before reading items.
        this.items = null;
    }
}
