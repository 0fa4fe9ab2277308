/*
 * Holds a contact's postal addresses in order and adds one insert for each address that has any
 * non-null field, all tied to the same raw contact operation.
 */
package com.belsanor.backup.entity;

import java.util.ArrayList;
import java.util.Iterator;

final class PostalAddressList {
   final ArrayList addresses;

   public PostalAddressList()
   {
      this.addresses = new ArrayList();
      return;
   }

   final void addToOperations(ArrayList operations, int rawContactIndex)
   {
      Iterator iterator = this.addresses.iterator();
      while (iterator.hasNext()) {
         (((PostalAddress) iterator.next())).addToOperations(operations, rawContactIndex);
      }

      return;
   }
}
