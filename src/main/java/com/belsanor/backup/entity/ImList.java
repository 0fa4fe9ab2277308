/*
 * Collects IM entries for one contact. addOperations casts each item to ImEntry, so any other
 * element type fails with ClassCastException while operations are built.
 */
package com.belsanor.backup.entity;

import java.util.ArrayList;
import java.util.Iterator;

final class ImList {
    final ArrayList items = new ArrayList();

    /**
     * Every entry gets the same index and appends its operations to ops in list order.
     */
    final void addOperations(ArrayList ops, int index) {
        Iterator iterator = this.items.iterator();
        while (iterator.hasNext()) {
            ((ImEntry) iterator.next()).addOperations(ops, index);
        }
    }
}
