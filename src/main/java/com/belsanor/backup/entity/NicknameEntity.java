/*
 * Holds one contact nickname: loadFrom takes it from a data row's data1 column, write and read
 * carry it as a nullable UTF string, and addOperations turns it back into an insert into the
 * contacts data table, tied to a raw contact.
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

final class NicknameEntity {
	private String nickname = null;

	/**
	 * Counts characters, not encoded bytes; 0 when no nickname is set.
	 */
	public final long getSize() {
		long result = 0;
		result += (this.nickname == null ? 0 : this.nickname.length());
		return result;
	}

	public final void write(DataOutputStream dos) throws IOException {
		StreamUtils.writeNullableUTF(dos, nickname);
	}

	public final void read(DataInputStream dis) throws IOException {
		nickname = StreamUtils.readNullableUTF(dis);
	}

	final void loadFrom(String mimeType, Cursor cursor) {
		// Rows of any other mimetype leave the field as it was.
		if ("vnd.android.cursor.item/nickname".equals(mimeType)) {
			this.nickname = cursor.getString(cursor.getColumnIndex("data1"));
		}
	}

	public final void addOperations(ArrayList operations, int backReference) {
		ContentValues values = new ContentValues();
		if (this.nickname != null)
			values.put("data1", this.nickname);
		if (values.size() > 0)
			values.put("mimetype", "vnd.android.cursor.item/nickname");
		// With no nickname the values stay empty and no operation is added; backReference is the
		// index of the earlier operation whose result supplies raw_contact_id.
		if (values.size() > 0)
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference("raw_contact_id", backReference).withValues(values).build());
	}
}
