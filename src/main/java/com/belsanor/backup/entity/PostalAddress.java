/*
 * Holds one postal address of a contact and moves it between three forms. loadFrom reads a
 * provider cursor row, writeTo and readFrom handle a binary stream, and addToOperations builds an
 * insert for a restore batch. Any field may be null. The stream writes all seven fields as
 * nullable strings in the order street, pobox, city, region, postcode, country, type, and readFrom
 * must keep that order. getSize sums the string lengths as a rough size.
 */
package com.belsanor.backup.entity;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.belsanor.backup.util.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

final class PostalAddress {
   private String city;
   private String country;
   private String pobox;
   private String postcode;
   private String region;
   private String street;
   private String type;

   PostalAddress()
   {
      // Null means absent: absent fields are neither inserted nor counted by getSize.
      this.street = null;
      this.pobox = null;
      this.city = null;
      this.region = null;
      this.postcode = null;
      this.country = null;
      this.type = null;
      return;
   }

   public final void addToOperations(ArrayList operations, int rawContactIndex)
   {
      ContentValues values = new ContentValues();
      // Only non-null fields are put, so a null field leaves its column out of the insert
      // entirely.
      if (this.street != null) {
         values.put("data5", this.street);
      }

      if (this.pobox != null) {
         values.put("data4", this.pobox);
      }

      if (this.city != null) {
         values.put("data7", this.city);
      }

      if (this.region != null) {
         values.put("data8", this.region);
      }

      if (this.postcode != null) {
         values.put("data9", this.postcode);
      }

      if (this.country != null) {
         values.put("data10", this.country);
      }

      if (this.type != null) {
         values.put("data2", this.type);
      }

      if (values.size() > 0) {
         // Column mapping: data5 street, data4 pobox, data7 city, data8 region, data9 postcode,
         // data10 country, data2 type. It must match loadFrom.
         values.put("mimetype", "vnd.android.cursor.item/postal-address_v2");
      }

      if (values.size() > 0) {
         // raw_contact_id comes from the batch operation at rawContactIndex, which must precede
         // this one. An address with every field null adds no operation.
         operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", rawContactIndex).withValues(values).build());
      }

      return;
   }

   // Total length of all stored fields.
   public final long getSize()
   {
      long size = 0L + (this.street == null ? 0 : this.street.length())
            + (this.pobox == null ? 0 : this.pobox.length())
            + (this.city == null ? 0 : this.city.length())
            + (this.region == null ? 0 : this.region.length())
            + (this.postcode == null ? 0 : this.postcode.length())
            + (this.country == null ? 0 : this.country.length());
      // For example street "Main St 1" (9) plus city "Oslo" (4), with the rest null, gives 13.
      return (this.type != null ? this.type.length() : 0) + size;
   }

   public final void readFrom(DataInputStream stream)
         throws IOException
   {
      // Reads follow writeTo's order exactly; swapping any two would shift every value after them.
      this.street = StreamUtils.readNullableUTF(stream);
      this.pobox = StreamUtils.readNullableUTF(stream);
      this.city = StreamUtils.readNullableUTF(stream);
      this.region = StreamUtils.readNullableUTF(stream);
      this.postcode = StreamUtils.readNullableUTF(stream);
      this.country = StreamUtils.readNullableUTF(stream);
      this.type = StreamUtils.readNullableUTF(stream);
      return;
   }

   public final void loadFrom(Cursor cursor)
   {
      // These are the same dataN columns addToOperations writes, so a loaded address restores into
      // the columns it came from.
      this.street = cursor.getString(cursor.getColumnIndex("data5"));
      this.pobox = cursor.getString(cursor.getColumnIndex("data4"));
      this.city = cursor.getString(cursor.getColumnIndex("data7"));
      this.region = cursor.getString(cursor.getColumnIndex("data8"));
      this.postcode = cursor.getString(cursor.getColumnIndex("data9"));
      this.country = cursor.getString(cursor.getColumnIndex("data10"));
      this.type = cursor.getString(cursor.getColumnIndex("data2"));
      return;
   }

   public final void writeTo(DataOutputStream stream)
         throws IOException
   {
      StreamUtils.writeNullableUTF(stream, this.street);
      StreamUtils.writeNullableUTF(stream, this.pobox);
      StreamUtils.writeNullableUTF(stream, this.city);
      StreamUtils.writeNullableUTF(stream, this.region);
      StreamUtils.writeNullableUTF(stream, this.postcode);
      StreamUtils.writeNullableUTF(stream, this.country);
      StreamUtils.writeNullableUTF(stream, this.type);
      return;
   }
}
