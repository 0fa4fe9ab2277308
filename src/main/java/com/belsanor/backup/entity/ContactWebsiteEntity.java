/*
 * Carries one contact website address between the contacts provider, a backup stream and a restore
 * batch. loadFrom reads DATA1 from a data cursor, writeTo and readFrom move it in the same
 * nullable UTF form, and addInsertOperation queues a Website data row linked to a raw contact
 * inserted earlier in the same batch.
 */
package com.belsanor.backup.entity;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.belsanor.backup.util.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

final class ContactWebsiteEntity {

    private String address;

    ContactWebsiteEntity() {
	address = null;
    }

    public long getLength() {
	// Counts characters, not encoded bytes; 0 when no address is loaded.
	return ((address == null) ? 0L : address.length());
    }

    public void loadFrom(Cursor cursor) {
	address = cursor.getString(cursor.getColumnIndex(Data.DATA1));
    }

    public void writeTo(DataOutputStream os) throws IOException {
	StreamUtils.writeNullableUTF(os, address);
    }

    public void readFrom(DataInputStream is) throws IOException {
	address = StreamUtils.readNullableUTF(is);
    }

    /**
     * rawContactInsertIndex is the position of the raw contact insert in operations, and the back
     * reference puts that insert's ID into this row when the batch runs; a null address queues
     * nothing.
     */
    public void addInsertOperation(ArrayList operations, int rawContactInsertIndex) {
	ContentValues values = new ContentValues();

	if (address != null)
	    values.put(Data.DATA1, address);

	if (values.size() > 0) {
	    values.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
	}

	if (values.size() > 0) {
	    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(RawContacts.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValues(values).build());
	}
    }
}
