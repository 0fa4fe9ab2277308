/*
 * Holds one contact's event rows and turns them into insert operations. addToOperations walks rows
 * in list order and lets each EventRecord append its own insert, all pointing at the same
 * raw-contact index.
 */
package com.belsanor.backup.entity;

import java.util.ArrayList;
import java.util.Iterator;

final class EventList {
   /**
    * Raw list filled by callers. Every element must be an EventRecord, or addToOperations throws
    * ClassCastException when it reaches it.
    */
   final ArrayList rows;

   public EventList()
   {
      this.rows = new ArrayList();
      return;
   }

   /**
    * Adds one insert per row, in list order, each tied to the raw contact at rawContactIndex.
    */
   public final void addToOperations(ArrayList operations, int rawContactIndex)
   {
      Iterator iterator = this.rows.iterator();
      while (iterator.hasNext()) {
         (((EventRecord) iterator.next())).addInsertOperation(operations, rawContactIndex);
      }

      return;
   }
}
