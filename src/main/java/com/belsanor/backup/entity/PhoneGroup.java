/*
 * Collects phone rows for one contact. addOperations casts each item to PhoneEntity, so any other
 * element fails with ClassCastException while operations are built.
 */
package com.belsanor.backup.entity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds PhoneEntity items; each adds its own insert for the same raw contact.
 */
final class PhoneGroup {
	final ArrayList items = new ArrayList();

	final void addOperations(ArrayList operations, int rawContactInsertIndex) {
		for (Iterator localIterator = items.iterator(); localIterator.hasNext(); ) {
			PhoneEntity phoneEntity = (PhoneEntity) localIterator.next();
			phoneEntity.addOperations(operations, rawContactInsertIndex);
		}
	}
}
