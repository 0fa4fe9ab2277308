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

/**
 * This class is a storage-transferable data for contact IM records that can be
 * used to restore data to a device.
 */
final class ImEntry {
	/**
	 * These hold the Im kind's DATA (data1), PROTOCOL (data5) and CUSTOM_PROTOCOL (data6) columns.
	 */
	private String data1 = null;
	private String data5 = null;
	private String data6 = null;

	ImEntry() {
		super();
	}

	/** Gets the size of this structure if it will be serialized to a byte
	 * array.
	 * 
	 * @return the size of this structure if it will be serialized to a byte
	 * array. */
	public final long getSize() {
		long rv = 0L;
		
		rv += (data1 == null) ? 0 : data1.length(); 
		rv += (data5 == null) ? 0 : data5.length();
		rv += (data6 == null) ? 0 : data6.length();

		return rv;
	}

	public final void loadFrom(Cursor cursor) {
		// The cursor must project all three columns. getColumnIndex returns -1 for a missing
		// column.
		data1 = cursor.getString(cursor.getColumnIndex("data1"));
		data5 = cursor.getString(cursor.getColumnIndex("data5"));
		data6 = cursor.getString(cursor.getColumnIndex("data6"));
	}

	/**
	 * Field order is the stream format. read must consume data1, data5 and data6 in this same
	 * order.
	 */
	public final void writeTo(DataOutputStream dos) throws IOException {
        StreamUtils.writeNullableUTF(dos, data1);
        StreamUtils.writeNullableUTF(dos, data5);
        StreamUtils.writeNullableUTF(dos, data6);
    }

	public final void readFrom(DataInputStream dis) throws IOException {
        data1 = StreamUtils.readNullableUTF(dis);
        data5 = StreamUtils.readNullableUTF(dis);
        data6 = StreamUtils.readNullableUTF(dis);
    }
	
	/**
	 * rawContactId is a back-reference index into the same operation batch.
	 */
	public final void addOperations(ArrayList operations, int rawContactId) {
		final ContentValues values = new ContentValues();
	
		if (data1 != null) {
			values.put("data1", data1);
		}
		
		if (data5 != null) {
			values.put("data5", data5);
		}
		
		if (data6 != null) {
			values.put("data6", data6);
		}
		
        // MIMETYPE is added only when some field is set, so an all-null entry queues no insert.
        if (values.size() > 0) {
            values.put(
            	ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
        }
	
        if (values.size() > 0) {
        	operations.add(ContentProviderOperation
           		.newInsert(ContactsContract.Data.CONTENT_URI)
            	.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
            	.withValues(values)
            	.build());
        }
	}
}
