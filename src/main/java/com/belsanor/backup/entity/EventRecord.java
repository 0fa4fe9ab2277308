/*
 * Holds one contact event's type and date, copied from a data-row cursor. It serializes them as
 * two nullable UTF strings and turns them into an insert operation tied to a raw contact created
 * earlier in the same batch.
 */
package com.belsanor.backup.entity;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;

import com.belsanor.backup.util.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This is a single event record.
 * 
 */
final class EventRecord {
	private String type = null;
	private String date = null;

	EventRecord() {
	}

	/**
	 * Size is the total character count of both strings, not their encoded byte length; null
	 * fields add zero.
	 */
	public long getSize() {
		long size = 0;

		size += (this.type == null) ? 0 : this.type.length();
		size += (this.date == null) ? 0 : this.date.length();

		return size;
	}

	public void loadFrom(Cursor cursor) {
		this.type = cursor.getString(cursor.getColumnIndex(Event.DATA2));
		this.date = cursor.getString(cursor.getColumnIndex(Event.DATA1));
	}

	public void writeTo(DataOutputStream output) throws IOException {

		// Type is written before date; readFrom reads them in this same order.
		StreamUtils.writeNullableUTF(output, this.type);
		StreamUtils.writeNullableUTF(output, this.date);

	}

	public void readFrom(DataInputStream input) throws IOException {
		this.type = StreamUtils.readNullableUTF(input);
		this.date = StreamUtils.readNullableUTF(input);
	}

	public void addInsertOperation(ArrayList<ContentProviderOperation> operations, int rawContactInsertIndex) {
		ContentValues cv = new ContentValues();

		if (this.type != null) {
			cv.put(Event.DATA2, this.type);
		}

		if (this.date != null) {
			cv.put(Event.DATA1, this.date);
		}

		// The MIME type is added only when a field was set, so a record with both fields null adds
		// no operation.
		if (cv.size() > 0) {
			cv.put(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
		}

		if (cv.size() > 0) {
			// RAW_CONTACT_ID is filled from the result of the operation at rawContactInsertIndex
			// within the same batch.
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValues(cv).build());
		}
	}
}
