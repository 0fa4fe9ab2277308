/*
 * Holds a phone number and its label from the data1 and data2 columns of a contact data row,
 * serializes both as nullable UTF strings, and rebuilds them as an insert of phone_v2 data linked
 * to a raw contact created by an earlier operation.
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

final class PhoneEntity {
	private String number = null;

	private String label = null;

	/**
	 * Sum of character counts, e.g. number "5551234" with no label gives 7.
	 */
	public final long getSize() {
		long result = 0;
		result += (this.number == null ? 0 : this.number.length());
		result += (this.label == null ? 0 : this.label.length());
		return result;
	}

	/**
	 * Reads data1 and data2 without checking the row's mimetype, so the caller must pass phone
	 * rows only.
	 */
	public final void loadFrom(Cursor cursor) {
		this.number = cursor.getString(cursor.getColumnIndex("data1"));
		this.label = cursor.getString(cursor.getColumnIndex("data2"));
	}

	public final void writeTo(DataOutputStream dos) throws IOException {
		StreamUtils.writeNullableUTF(dos, number);
		StreamUtils.writeNullableUTF(dos, label);
	}

	/**
	 * Must read in the order writeTo wrote: number, then label.
	 */
	public final void readFrom(DataInputStream dis) throws IOException {
		number = StreamUtils.readNullableUTF(dis);
		label = StreamUtils.readNullableUTF(dis);
	}

	public final void addOperations(ArrayList operations, int backReference) {
		ContentValues values = new ContentValues();
		if (this.number != null)
			values.put("data1", this.number);
		if (this.label != null)
			values.put("data2", this.label);
		// The mimetype is added only when number or label is set; with both null, no operation is
		// added.
		if (values.size() > 0)
			values.put("mimetype", "vnd.android.cursor.item/phone_v2");
		if (values.size() > 0)
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference("raw_contact_id", backReference).withValues(values).build());
	}
}
