/*
 * Holds one column of one row: its name, cursor index and ColumnType, plus the value that
 * ColumnType read for it. The ColumnType does the actual reading, writing, ContentValues filling
 * and restoring, and this class passes it the field's own value. The serialized form is the index,
 * the name, the type name and then whatever the type writes for the value, and readFrom expects
 * that same order.
 */
package com.belsanor.backup.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.transport.Transport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DbField {
	
	/**
	 * Set together with fieldValue by the cursor constructor or by readFrom, so a no-arg instance
	 * has neither until readFrom runs.
	 */
	private DbFieldInfo fieldInfo = null;
	private DbFieldValue fieldValue = null;
	
	public DbField() {
	}

	public DbField(DbFieldInfo info, Cursor cursor) {
		this.fieldInfo = info;
		this.fieldValue = info.getType().readFromCursor(cursor, info.getIndex());
	}

	public final long getSize() {
		// A field with no value counts as 0. Otherwise this is the value length plus the name's
		// character count, so a 10-length value in column "title" gives 15.
		return fieldValue == null ? 0L : fieldValue.getLength() + fieldInfo.getName().length();
	}
	
	public final DbFieldInfo getFieldInfo() {
		return fieldInfo;
	}

	public final DbFieldValue getFieldValue() {
		return fieldValue;
	}

	public final void writeTo(Transport transport, boolean compress, String passwd, 
			DataOutputStream data) throws IOException {
		
		// Keep this order in step with readFrom, because the stream carries no tags to tell the
		// parts apart.
		data.writeInt(fieldInfo.getIndex());
		data.writeUTF(fieldInfo.getName());
		data.writeUTF(fieldInfo.getType().name());
		fieldInfo.getType().writeValue(transport, compress, passwd, data, fieldValue);
	}
	
	public final void readFrom(DataInputStream data, Transport transport, 
			boolean compress, String passwd, final String remPath) throws IOException {
		
		int index = data.readInt();
		String name = data.readUTF();
		String type = data.readUTF();
		// The type string goes through ColumnType.valueOf, so a type name that the enum does not
		// know throws IllegalArgumentException.
		fieldInfo = new DbFieldInfo(name, index, type);
		fieldValue = fieldInfo.getType().readValue(data, transport, compress, passwd, remPath);
	}
	
	public final void fillValues(ContentValues values) {
		fieldInfo.getType().putValue(values, fieldInfo.getName(), fieldValue);
	}
	
	public final boolean restoreValue(Transport transport, boolean compress, String passwd, BackupMeta backupInfo) throws IOException {
		return fieldInfo.getType().restoreValue(transport, compress, passwd, fieldValue, backupInfo);
	}
	
	@Override
	public final String toString() {
		return "DbField [fieldInfo=" + fieldInfo + ", fieldValue=" + fieldValue
				+ "]";
	}
	
}
