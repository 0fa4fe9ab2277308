/*
 * Carries one contact's group membership between three forms. loadFrom reads it from a provider
 * row, writeTo and readFrom store it as a single int, and addToOperations turns it into an insert
 * on the Data table.
 */
package com.belsanor.backup.entity;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

final class GroupMembership {
   private int groupId;

   GroupMembership()
   {
      // -1 means no group, and addToOperations then adds nothing.
      this.groupId = -1;
      return;
   }

   public final void addToOperations(ArrayList operations, int rawContactIndex)
   {
      ContentValues values = new ContentValues();
      if (this.groupId != -1) {
         values.put("data1", Integer.valueOf(this.groupId));
      }

      if (values.size() > 0) {
         values.put("mimetype", "vnd.android.cursor.item/group_membership");
      }

      if (values.size() > 0) {
         // The back reference fills raw_contact_id from the result of the batch operation at
         // rawContactIndex, so that raw contact insert must come earlier in the list.
         operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", rawContactIndex).withValues(values).build());
      }

      return;
   }

   public final void readFrom(DataInputStream stream)
         throws IOException
   {
      this.groupId = stream.readInt();
      return;
   }

   final void loadFrom(String mimeType, Cursor cursor)
   {
      // Rows of any other mime type leave groupId unchanged.
      if ("vnd.android.cursor.item/group_membership".equals(mimeType)) {
         this.groupId = cursor.getInt(cursor.getColumnIndex("data1"));
      }

      return;
   }

   public final void writeTo(DataOutputStream stream)
         throws IOException
   {
      stream.writeInt(this.groupId);
      return;
   }
}
