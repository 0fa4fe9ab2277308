/*
 * Holds one contact email address and its data2 value. It loads them from a contacts cursor,
 * writes and reads them as nullable UTF strings, and adds an insert to a contacts batch. writeTo
 * and readFrom must use the same field order, address then label, or the fields would swap on
 * restore.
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

final class EmailData {
    private String address = null;
    private String label = null;

    EmailData() {
    }

    public final long getLength() {
        long labelLength = 0;
        long total = labelLength + ((long) (this.address == null ? 0 : this.address.length()));
        if (this.label != null) {
            labelLength = (long) this.label.length();
        }
        return labelLength + total;
    }

    public final void loadFrom(Cursor c) {
        // Reads columns data1 and data2 of the contacts Data row under the cursor's current
        // position.
        this.address = c.getString(c.getColumnIndex("data1"));
        this.label = c.getString(c.getColumnIndex("data2"));
    }

    public final void writeTo(DataOutputStream s) throws IOException {
        StreamUtils.writeNullableUTF(s, this.address);
        StreamUtils.writeNullableUTF(s, this.label);
    }

    public final void readFrom(DataInputStream s) throws IOException {
        this.address = StreamUtils.readNullableUTF(s);
        this.label = StreamUtils.readNullableUTF(s);
    }

    /**
     * rawContactIndex is the position in the operations list of the raw-contact insert this row
     * belongs to, so that insert must come earlier in the same batch.
     */
    public final void addOperations(ArrayList operations, int rawContactIndex) {
        ContentValues values = new ContentValues();
        if (this.address != null) {
            values.put("data1", this.address);
        }
        if (this.label != null) {
            values.put("data2", this.label);
        }
        // The mimetype is added only when at least one field is present, so when both are null no
        // operation is added.
        if (values.size() > 0) {
            values.put("mimetype", "vnd.android.cursor.item/email_v2");
        }
        if (values.size() > 0) {
            // raw_contact_id is filled from the result of the earlier insert when the batch is
            // applied.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference("raw_contact_id", rawContactIndex).withValues(values).build());
        }
    }
}
