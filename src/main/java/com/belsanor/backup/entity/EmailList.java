/*
 * Collects the email rows of one contact and adds the content operations for all of them to a
 * shared list, each one tied to the index of their raw contact insert.
 */
package com.belsanor.backup.entity;

import java.util.ArrayList;
import java.util.Iterator;

final class EmailList {
   final ArrayList rows;

   public EmailList()
   {
      this.rows = new ArrayList();
      return;
   }

   /**
    * Each row adds its operations in list order, all back-referencing the same raw contact insert.
    */
   final void addToOperations(ArrayList operations, int rawContactIndex)
   {
      Iterator iterator = this.rows.iterator();
      while (iterator.hasNext()) {
         (((EmailData) iterator.next())).addOperations(operations, rawContactIndex);
      }

      return;
   }
}
