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

/** This class is a storage-transferable data for a contact note record that
 * can be used to restore data to a device.
 */
final class NoteEntry {
	private String note = null;

	NoteEntry() {
		super();
	}

	/** Gets the size of this structure if it will be serialized to a byte
	 * array.
	 * 
	 * @return the size of this structure if it will be serialized to a byte
	 * array. */
	public final long getSize() {
		long rv = 0L;
		
		rv += (note != null) ? note.length() : 0; 

		return rv;
	}
	
	/**
	 * write and read must handle the same fields in the same order.
	 */
	public final void write(DataOutputStream dos) throws IOException {
        StreamUtils.writeNullableUTF(dos, note);
    }

	public final void read(DataInputStream dis) throws IOException {
        note = StreamUtils.readNullableUTF(dis);
    }
	
	final void loadFrom(String mimeType, Cursor cursor) {
		// Rows of any other MIME type leave the note unchanged.
		if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
			note = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
		}
    }

	/**
	 * rawContactId is the index of an earlier operation in the same batch (a back-reference to the
	 * raw contact insert), not a stored row id.
	 */
	public final void addOperations(ArrayList operations, int rawContactId) {
		final ContentValues values = new ContentValues();
	
        if (note != null) {
        	values.put(ContactsContract.CommonDataKinds.Note.NOTE, note);
        }
        
        if (values.size() > 0) {
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
        }
	
        // A null note adds no operation, so no empty Note row is inserted.
        if (values.size() > 0) {
        	operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        		.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
        		.withValues(values)
        		.build());
        }
	}

}
