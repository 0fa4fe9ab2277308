/*
 * Holds the name row of a contact: a display name and eight name parts, read from data columns
 * DATA1 to DATA9. ContactSnapshot passes it every data row, and loadFrom copies values only from a
 * row of the structured name type. writeTo and readFrom keep the nine fields in one fixed order,
 * and addOperations turns them into a single data insert.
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

final class StructuredName {
	private String displayName = "";
	private String givenName = null;
	private String familyName = null;
	private String prefix = null;
	private String middleName = null;
	private String suffix = null;
	private String phoneticGivenName = null;
	private String phoneticMiddleName = null;
	private String phoneticFamilyName = null;

	/**
	 * Adds the char counts of non-null fields: display "Ann Lee", given "Ann" and family "Lee"
	 * give 7 + 3 + 3 = 13.
	 */
	public final long getSize() {
		long size = 0;
		if (displayName != null)
			size += displayName.length();

		if (givenName != null)
			size += givenName.length();

		if (familyName != null)
			size += familyName.length();

		if (prefix != null)
			size += prefix.length();

		if (middleName != null)
			size += middleName.length();

		if (suffix != null)
			size += suffix.length();

		if (phoneticGivenName != null)
			size += phoneticGivenName.length();

		if (phoneticMiddleName != null)
			size += phoneticMiddleName.length();

		if (phoneticFamilyName != null)
			size += phoneticFamilyName.length();

		return size;
	}

	/**
	 * The order here must match readFrom field for field; a swap would put values into the wrong
	 * name parts.
	 */
	public final void writeTo(DataOutputStream out) throws IOException {
		StreamUtils.writeNullableUTF(out, displayName);
		StreamUtils.writeNullableUTF(out, givenName);
		StreamUtils.writeNullableUTF(out, familyName);
		StreamUtils.writeNullableUTF(out, prefix);
		StreamUtils.writeNullableUTF(out, middleName);
		StreamUtils.writeNullableUTF(out, suffix);
		StreamUtils.writeNullableUTF(out, phoneticGivenName);
		StreamUtils.writeNullableUTF(out, phoneticMiddleName);
		StreamUtils.writeNullableUTF(out, phoneticFamilyName);
	}

	public final void readFrom(DataInputStream in) throws IOException {
		displayName = StreamUtils.readNullableUTF(in);
		givenName = StreamUtils.readNullableUTF(in);
		familyName = StreamUtils.readNullableUTF(in);
		prefix = StreamUtils.readNullableUTF(in);
		middleName = StreamUtils.readNullableUTF(in);
		suffix = StreamUtils.readNullableUTF(in);
		phoneticGivenName = StreamUtils.readNullableUTF(in);
		phoneticMiddleName = StreamUtils.readNullableUTF(in);
		phoneticFamilyName = StreamUtils.readNullableUTF(in);
	}

	void loadFrom(String mimeType, Cursor cursor) {
		// Rows of any other mimetype leave all fields as they were.
		if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// A matching row sets all nine fields, so a second name row replaces the first and can
			// set fields back to null.
			displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
			givenName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2));
			familyName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
			prefix = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4));
			middleName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA5));
			suffix = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA6));
			phoneticGivenName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA7));
			phoneticMiddleName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA8));
			phoneticFamilyName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA9));
		}
	}

	public final void addOperations(ArrayList operations, int rawContactInsertIndex) {

		boolean noName = false;
		// When the given name contains this marker string, only the display name is written and
		// the other eight parts are dropped.
		if (givenName != null && givenName.contains("7897954587noname7897954587noname7897954587noname")) {
			noName = true;
		}

		final ContentValues values = new ContentValues();
		if (noName) {
			if (displayName != null)
				values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
		} else {
			// Without the marker, each non-null field becomes its own column; null fields are left
			// out rather than written as null.
			if (displayName != null)
				values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
			if (givenName != null)
				values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
			if (familyName != null)
				values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
			if (prefix != null)
				values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefix);
			if (middleName != null)
				values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
			if (suffix != null)
				values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, suffix);
			if (phoneticGivenName != null)
				values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticGivenName);
			if (phoneticMiddleName != null)
				values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddleName);
			if (phoneticFamilyName != null)
				values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticFamilyName);
		}

		// MIMETYPE is added only when at least one field went in, so with all nine fields null no
		// insert is made.
		if (values.size() > 0) {
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		}

		if (values.size() > 0) {
			// The back reference points RAW_CONTACT_ID at the operation at rawContactInsertIndex,
			// which inserts the raw contact in the same batch.
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValues(values).build());
		}
	}

	/**
	 * Lists all nine fields with their labels; null fields print as null.
	 */
	public final String toString() {
		return "StructuredName [display_name=" + displayName + ", " + "given_name=" + givenName + ", " + "family_name=" + familyName + ", "
				+ "prefix=" + prefix + ", " + "middle_name=" + middleName + ", " + "suffix=" + suffix + ", "
				+ "phonetic_given_name=" + phoneticGivenName + ", " + "phonetic_middle_name=" + phoneticMiddleName
				+ ", " + "phonetic_family_name=" + phoneticFamilyName + "]";
	}

}
