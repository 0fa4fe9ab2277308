/*
 * Groups a contact's website rows. addOperations hands each one the same back-reference, so all
 * their inserts attach to one earlier raw-contact insert.
 */
package com.belsanor.backup.entity;

import java.util.ArrayList;
import java.util.Iterator;

final class WebsiteGroup {
	final ArrayList entities = new ArrayList();

	/**
	 * Adds one insert per entity; every element must be a ContactWebsiteEntity.
	 */
	public final void addOperations(ArrayList operations, int backReference) {
		for (Iterator it = this.entities.iterator(); it.hasNext();)
			((ContactWebsiteEntity) it.next()).addInsertOperation(operations, backReference);
	}
}
