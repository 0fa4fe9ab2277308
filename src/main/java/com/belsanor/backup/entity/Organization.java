/*
 * Holds one organization row of a contact, company and title, and moves it between a provider
 * cursor, a backup stream and a data insert.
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

final class Organization {
    private String company = null;
    private String title = null;

    /**
     * Estimates size as the two strings' char counts, with null counting 0: company "Acme" and
     * title null give 4.
     */
    public final long getSize() {
        long size = 0;
        size += (company == null ? 0 : company.length());
        size += (title == null ? 0 : title.length());
        return size;
    }

    public final void loadFrom(Cursor cursor) {
        // DATA1 and DATA4 are the columns the provider uses for Organization COMPANY and TITLE,
        // the same keys addOperations writes back.
        company = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
        title = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4));
    }

    /**
     * Company then title; readFrom reads them in this order.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        StreamUtils.writeNullableUTF(out, company);
        StreamUtils.writeNullableUTF(out, title);
    }

    public final void readFrom(DataInputStream in) throws IOException {
        company = StreamUtils.readNullableUTF(in);
        title = StreamUtils.readNullableUTF(in);
    }

    public final void addOperations(ArrayList operations, int backReference) {
        final ContentValues values = new ContentValues();
        if (company != null) {
            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, company);
        }
        if (title != null) {
            values.put(ContactsContract.CommonDataKinds.Organization.TITLE, title);
        }
        // MIMETYPE is added only when a field is set, so the second check is true exactly when the
        // first was, and an organization with both fields null adds no insert.
        if (values.size() > 0) {
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        }

        if (values.size() > 0) {
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReference)
                    .withValues(values).build());
        }
    }
}
