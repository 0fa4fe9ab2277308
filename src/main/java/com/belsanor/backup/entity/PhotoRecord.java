/*
 * Holds one contact photo blob, loaded from a data-row cursor only for photo rows. It writes the
 * blob with a null flag and a length prefix, and adds a photo insert operation linked to a raw
 * contact inserted earlier in the same batch.
 */
package com.belsanor.backup.entity;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This is a single photo record.
 * 
 */
final class PhotoRecord {

	private byte[] photo = null;

	PhotoRecord() {
	}

	/**
	 * Size is the blob length in bytes, zero when there is no photo.
	 */
	public long getSize() {
		long size = 0;
		if (this.photo != null) {
			size += this.photo.length;
		}
		return size;
	}

	/**
	 * The layout is a boolean that is true for no photo, then, only for a photo, an int length and
	 * the bytes: a 3-byte photo takes 1 + 4 + 3 = 8 bytes, and no photo takes 1.
	 */
	public void write(DataOutputStream output) throws IOException {
		final boolean isNull = (this.photo == null);
		output.writeBoolean(isNull);
		if (!isNull) {
			output.writeInt(this.photo.length);
			output.write(this.photo);
		}
	}

	public void read(DataInputStream input) throws IOException {
		final boolean isNull = input.readBoolean();
		// The field is assigned only after the bytes are fully read, so a stream ending partway
		// keeps the previous photo.
		byte[] photo = null;
		if (!isNull) {
			final int length = input.readInt();
			photo = new byte[length];
			input.readFully(photo);
		}
		this.photo = photo;
	}

	final void loadFrom(String mimeType, Cursor cursor) {
		// Rows of any other MIME type leave the current photo untouched.
		if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
			this.photo = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
		}
	}

	public void addInsertOperation(ArrayList<ContentProviderOperation> operations, int rawContactInsertIndex) {
		ContentValues cv = new ContentValues();

		if (this.photo != null) {
			cv.put(Photo.PHOTO, this.photo);
		}

		// Without a photo the values stay empty and no operation is added.
		if (cv.size() > 0) {
			cv.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		}

		if (cv.size() > 0) {
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValues(cv).build());
		}
	}
}
