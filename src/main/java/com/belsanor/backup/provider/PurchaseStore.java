/*
 * Keeps purchase records in a database opened through PurchaseDbHelper. Each purchase is written
 * to a history table keyed by nonce, and a purchased table holds per-product quantities that are
 * recomputed from history on every record. The writable database is opened in the constructor and
 * held until close().
 */
package com.belsanor.backup.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belsanor.backup.model.PurchasedItem;

import java.util.HashSet;
import java.util.Set;

public final class PurchaseStore {
    private PurchaseDbHelper helper;
    private SQLiteDatabase database;

    public PurchaseStore(Context context) {
        helper = new PurchaseDbHelper(context);
        database = helper.getWritableDatabase();
    }

    public final void close() {
        helper.close();
    }

    /**
     * Synchronized so that the history write and the recount for a product are not interleaved by
     * another thread using the same store.
     */
    public synchronized final int recordPurchase(String nonce, String itemId, PurchaseState state,
            long time, String payload) {
        final ContentValues historyValues = new ContentValues();
        historyValues.put("_id", nonce);
        historyValues.put("product_id", itemId);
        historyValues.put("state", state.ordinal());
        historyValues.put("purchase_time", time);
        historyValues.put("developer_payload", payload);

        // replace keyed on the nonce as _id means a later state for the same nonce overwrites the
        // earlier row instead of adding one.
        database.replace("history", null, historyValues);

        final Cursor c = database.query("history", HistoryTable.columns,
                "product_id=?", new String[] { itemId }, null, null, null, null);

        int quantity = 0;
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    final PurchaseState historyState = PurchaseState.fromCode(c.getInt(c
                            .getColumnIndexOrThrow("state")));
                    // Refunded purchases are counted like purchased ones
                    if (historyState == PurchaseState.PURCHASED || historyState == PurchaseState.REFUNDED) {
                        quantity++;
                    }
                }

                // When nothing counts, the product's purchased row is deleted rather than stored
                // with quantity 0.
                if (quantity == 0) {
                    database.delete("purchased", "product_id=?",
                            new String[] { itemId });
                } else {
                    final ContentValues purchasedValues = new ContentValues();
                    purchasedValues.put("product_id", itemId);
                    purchasedValues.put("quantity", quantity);
                    database.replace("purchased", null, purchasedValues);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        // Also returns 0 when the query yields no cursor, in which case the purchased table is
        // left untouched.
        return quantity;
    }

    public final PurchasedItem[] getPurchasedItems() {
        final Cursor c = database.query("purchased", PurchasedTable.columns, null, null,
                null, null, null);

        // The HashSet drops items equal under PurchasedItem's equals and hashCode, and the order
        // of the returned array is unspecified.
        Set<PurchasedItem> items = new HashSet<PurchasedItem>();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    items.add(new PurchasedItem(c));
                }
            } finally {
                c.close();
            }
        }
        return items.toArray(new PurchasedItem[items.size()]);
    }
}
