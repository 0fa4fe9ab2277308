/*
 * Holds a contact's organizations and appends each one's data insert, all back-referencing the
 * same raw contact insert.
 */
package com.belsanor.backup.entity;

import java.util.ArrayList;
import java.util.Iterator;

final class OrganizationGroup {
    final ArrayList items = new ArrayList();

    final void addOperations(ArrayList operations, int rawContactInsertIndex) {
        for (Iterator it = items.iterator(); it.hasNext(); ) {
            Organization o = (Organization) it.next();
            o.addOperations(operations, rawContactInsertIndex);
        }
    }
}
