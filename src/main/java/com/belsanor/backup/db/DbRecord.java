package com.belsanor.backup.db;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.transport.Transport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class represents a database record (a row in a DB table/view)
 */
public final class DbRecord {
	
	/** The fields of the record. */
	private final ArrayList<DbField> fields;
	
	/**
	 * Total length of the record, the sum of the sizes of its fields; -1 until
	 * computed
	 */
	private long totalLength;
	
	/**
	 * Standard constructor
	 */
	public DbRecord() {
		super();
		this.fields = new ArrayList<DbField>();
		// -1 marks the length as not yet computed.
		this.totalLength = -1;
	}
	
	/**
	 * Get the total length of the record
	 * @return
	 */
	public final long getTotalLength() {
		// Computed once and then cached. Only read() clears the cache, so fields added later by
		// addFromCursor are not counted.
		if (this.totalLength == -1) {
			this.totalLength = 0;
			for (DbField field : fields) {
				this.totalLength += field.getSize();
			}
		}
		return this.totalLength;
	}
	
	/**
	 * Add a new field from a cursor containing a row and a column info
	 * @param cursor
	 * @param dbFieldInfo
	 */
	public final void addFromCursor(Cursor cursor, DbFieldInfo dbFieldInfo) {
		// Fields keep the order they were added in, which is also the order write() stores them.
		DbField newField = new DbField(dbFieldInfo, cursor);
		this.fields.add(newField);
	}
	
	/**
	 * Write the record to the sink stream
	 * 
	 * @param transport
	 * @param compress
	 * @param passwd
	 * @param sinkStream
	 */
	public final void write(Transport transport, boolean compress,
			String passwd, DataOutputStream sinkStream) throws IOException {
		
		// Layout is an int field count followed by each field in order. read() expects exactly
		// this.
		sinkStream.writeInt(this.fields.size());
		
		for (DbField field : fields) {
			field.writeTo(transport, compress, passwd, sinkStream);
		}
	}
	
	/**
	 * Read the record from the source stream
	 * 
	 * @param sourceStream
	 * @param transport
	 * @param compress
	 * @param passwd
	 * @param remPath
	 */
	public final void read(DataInputStream sourceStream, Transport transport,
			boolean compress, String passwd, String remPath)
			throws IOException {
		
		// Clears earlier contents so one object can be reused row after row.
		this.fields.clear();
		this.totalLength = -1;
		
		int size = sourceStream.readInt();
		for (int i = 0; i < size; i++) {
			DbField dbField = new DbField();
			dbField.readFrom(sourceStream, transport, compress, passwd,
					remPath);
			this.fields.add(dbField);
		}
	}
	
	/**
	 * @return A contentValues bound to this record (excluding the special field
	 *         _id)
	 */
	public final ContentValues toContentValuesWithoutId() {
		ContentValues values = new ContentValues();
		for (DbField field : fields) {
			// _id is matched case-insensitively here, as in getId and applyTo.
			if (!field.getFieldInfo().getName().equalsIgnoreCase("_id")) {
				field.fillValues(values);
			}
		}
		return values;
	}
	
	/**
	 * Build a ContentValues from the fields contained in that specific string
	 * array.
	 * 
	 * @param fieldNamesOfInterest
	 *            array containing the fields names of interest.
	 * @return A new ContentValues bound to this record.
	 */
	public final ContentValues toContentValuesFor(String[] fieldNamesOfInterest) {
		boolean containField;
		ContentValues values = new ContentValues();
		for (DbField field : fields) {
			
			String name = field.getFieldInfo().getName();
			
			// Check if this field name is of interest
			containField = false;
			// Matching ignores case. Names not among the fields are ignored, and a null array
			// throws NullPointerException.
			for (int i = 0, isize = fieldNamesOfInterest.length; i < isize; i++) {
				if (fieldNamesOfInterest[i].equalsIgnoreCase(name)) {
					containField = true;
					break;
				}
			}
			
			if (containField) {
				field.fillValues(values);
			}
		}
		Log.d("com.belsanor.backup", values.toString());
		return values;
	}
	
	/**
	 * Build a ContentProviderOperation to insert the record into a database.
	 * This operation does not execute anything. It must be passed as a
	 * parameter to the applyBatch method.
	 * 
	 * @param contentProviderUri
	 *            The content provider uri to insert to.
	 * @param columnNames
	 *            An array of Strings specifying a column name
	 * @return the ContentProviderOperation to insert the entry
	 */
	public final ContentProviderOperation buildInsert(Uri contentProviderUri,
			String[] columnNames) {
		final ContentValues cV = toContentValuesFor(columnNames);
		return ContentProviderOperation.newInsert(contentProviderUri).withValues(
				cV).build();
	}
	
	/** Build a ContentProviderOperation to delete the record. */
	public final ContentProviderOperation buildDelete(Uri contentProviderUri) {
		final Uri deleteUri = ContentUris.withAppendedId(contentProviderUri,
				this.getId());
		return ContentProviderOperation.newDelete(deleteUri).build();
	}
	
	/**
	 * @return A contentValues bound to this record (including the special field
	 *         _id)
	 */
	public final ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		for (DbField field : fields) {
			field.fillValues(values);
		}
		return values;
	}
	
	/**
	 * @return The _id key field (which is not included in
	 *         toContentValuesWithoutId method) or -1 if no such field can be
	 *         found
	 */
	public final long getId() {
		DbFieldValue idValue = null;
		for (DbField field : fields) {
			if (field.getFieldInfo().getName().equalsIgnoreCase("_id")) {
				idValue = field.getFieldValue();
				break;
			}
		}
		// INT and LONG tables both give a Number. The result is -1 when no _id field exists.
		return (idValue == null ? -1 : ((Number) idValue.getValue()).longValue());
	}
	
	/**
	 * Apply this record to the Transport object
	 * 
	 * @param transport
	 * @param compress
	 * @param passwd
	 * @param backupInfo
	 * @return true if all columns of the record were successfully applied
	 */
	public final boolean applyTo(Transport transport,
			boolean compress, String passwd, BackupMeta backupInfo)
			throws IOException {
		boolean success = true;
		// Keeps going after a failed field, so every non-_id field is attempted.
		for (DbField field : fields) {
			// Skip the _id field
			if (field.getFieldInfo().getName().equalsIgnoreCase("_id")) {
				continue;
			}
			// If the field cannot be restored mark this record as not handled.
			if (!field.restoreValue(transport, compress, passwd,
					backupInfo)) {
				success = false;
			}
		}
		return success;
	}
	
	@Override
	public final String toString() {
		// Shows -1 until getTotalLength has run.
		return "DbRecord [dbFieldList=" + this.fields + ", length="
				+ this.totalLength + "]";
	}
	
}
