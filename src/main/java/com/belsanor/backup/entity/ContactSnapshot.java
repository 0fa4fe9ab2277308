/*
 * Gathers one raw contact's data rows, grouped by kind, and moves them between the contacts
 * provider and a backup stream. loadFromRawContact fills a snapshot from the provider, writeTo and
 * readFrom serialize it, and buildInsertOperations turns it into a batch that recreates the
 * contact. writeTo and readFrom must list the kinds in the same order: name, phones, emails, note,
 * addresses, IMs, organizations, nickname, photo, websites, group membership, events. Each
 * multi-valued kind is written as an int count followed by its items, while the single-valued
 * kinds write themselves with no count.
 */
package com.belsanor.backup.entity;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

final class ContactSnapshot {
    // Running total of the estimated size; each getSize() call adds to it.
    private long size;

    /**
     * Multi-valued kinds: each group's list holds one item per matching data row.
     */
    final PhoneGroup phones;
    final EmailList emails;
    final PostalAddressList addresses;
    final EventList events;
    final WebsiteGroup websites;
    final ImList ims;
    final OrganizationGroup organizations;
    // The following fields have a single value each.
    final StructuredName structuredName;
    final NoteEntry note;
    final PhotoRecord photo;
    final GroupMembership groupMembership;
    final NicknameEntity nickname;

    ContactSnapshot() {
        phones = new PhoneGroup();
        emails = new EmailList();
        addresses = new PostalAddressList();
        events = new EventList();
        websites = new WebsiteGroup();
        ims = new ImList();
        organizations = new OrganizationGroup();
        structuredName = new StructuredName();
        note = new NoteEntry();
        photo = new PhotoRecord();
        groupMembership = new GroupMembership();
        nickname = new NicknameEntity();
    }

    /**
     * Sums the sizes the parts report plus a fixed 4 and stores the total. As size already holds
     * the last result, parts summing to 15 give 19 on the first call and 38 on the second.
     */
    public final long getSize() {
        long contactSize = size;

        contactSize += structuredName.getSize();
        // The raw lists are cast to typed lists; an element of another type would throw
        // ClassCastException in the loop.
        for (PhoneEntity e : (ArrayList<PhoneEntity>) phones.items) {
            contactSize += e.getSize();
        }
        for (EmailData e : (ArrayList<EmailData>) emails.rows) {
            contactSize += e.getLength();
        }
        contactSize += note.getSize();
        for (PostalAddress e : (ArrayList<PostalAddress>) addresses.addresses) {
            contactSize += e.getSize();
        }
        for (ImEntry e : (ArrayList<ImEntry>) ims.items) {
            contactSize += e.getSize();
        }
        for (Organization e : (ArrayList<Organization>) organizations.items) {
            contactSize += e.getSize();
        }
        contactSize += nickname.getSize();
        contactSize += photo.getSize();
        for (ContactWebsiteEntity e : (ArrayList<ContactWebsiteEntity>) websites.entities) {
            contactSize += e.getLength();
        }
        contactSize += 4L;// fixed overhead
        for (EventRecord e : (ArrayList<EventRecord>) events.rows) {
            contactSize += e.getSize();
        }
        size = contactSize;
        return size;
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        structuredName.writeTo(out);
        // Each list is preceded by its count so readFrom knows how many items to read.
        out.writeInt(phones.items.size());
        for (PhoneEntity e : (ArrayList<PhoneEntity>) phones.items) {
            e.writeTo(out);
        }
        out.writeInt(emails.rows.size());
        for (EmailData e : (ArrayList<EmailData>) emails.rows) {
            e.writeTo(out);
        }
        note.write(out);
        out.writeInt(addresses.addresses.size());
        for (PostalAddress e : (ArrayList<PostalAddress>) addresses.addresses) {
            e.writeTo(out);
        }
        out.writeInt(ims.items.size());
        for (ImEntry e : (ArrayList<ImEntry>) ims.items) {
            e.writeTo(out);
        }
        out.writeInt(organizations.items.size());
        for (Organization e : (ArrayList<Organization>) organizations.items) {
            e.writeTo(out);
        }
        nickname.write(out);
        photo.write(out);
        out.writeInt(websites.entities.size());
        for (ContactWebsiteEntity e : (ArrayList<ContactWebsiteEntity>) websites.entities) {
            e.writeTo(out);
        }
        // Group membership is single-valued and written without a count, between websites and
        // events.
        groupMembership.writeTo(out);
        out.writeInt(events.rows.size());
        for (EventRecord e : (ArrayList<EventRecord>) events.rows) {
            e.writeTo(out);
        }
    }

    /**
     * Reads fields in the order writeTo wrote them. Items are appended to the lists, so reading
     * into a snapshot that already has items keeps the old ones alongside the new.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        structuredName.readFrom(in);
        // A count of zero or less reads no items for that kind.
        int phoneCount = in.readInt();
        for (int n = 0; n < phoneCount; n++) {
            PhoneEntity phone = new PhoneEntity();
            phone.readFrom(in);
            phones.items.add(phone);
        }
        int emailCount = in.readInt();
        for (int n = 0; n < emailCount; n++) {
            EmailData email = new EmailData();
            email.readFrom(in);
            emails.rows.add(email);
        }
        note.read(in);
        int addressCount = in.readInt();
        for (int n = 0; n < addressCount; n++) {
            PostalAddress address = new PostalAddress();
            address.readFrom(in);
            addresses.addresses.add(address);
        }
        int imCount = in.readInt();
        for (int n = 0; n < imCount; n++) {
            ImEntry im = new ImEntry();
            im.readFrom(in);
            ims.items.add(im);
        }
        int organizationCount = in.readInt();
        for (int n = 0; n < organizationCount; n++) {
            Organization organization = new Organization();
            organization.readFrom(in);
            organizations.items.add(organization);
        }
        nickname.read(in);
        photo.read(in);
        int websiteCount = in.readInt();
        for (int n = 0; n < websiteCount; n++) {
            ContactWebsiteEntity website = new ContactWebsiteEntity();
            website.readFrom(in);
            websites.entities.add(website);
        }
        groupMembership.readFrom(in);
        int eventCount = in.readInt();
        for (int n = 0; n < eventCount; n++) {
            EventRecord event = new EventRecord();
            event.readFrom(in);
            events.rows.add(event);
        }
    }

    // Fills the snapshot with the data rows of the given raw contact.
    static void loadFromRawContact(ContactSnapshot snapshot, ContentResolver resolver, long rawContactId) {
        // Queries the raw contact's data directory, RawContacts.CONTENT_URI/<id>/data, with a null
        // projection so all columns come back.
        Cursor cursor = resolver.query(ContentUris.appendId(ContactsContract.RawContacts.CONTENT_URI.buildUpon(), rawContactId)
                .appendPath("data").build(), null, null, null, null);
        Log.d("com.example.backup", "data rows: " + (cursor == null ? 0 : cursor.getCount()));
        // A null cursor leaves the snapshot unchanged, and the log line above then reports 0 rows.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String mimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
                    // Single-valued kinds get every row and check the mimetype themselves;
                    // StructuredName ignores rows of other types, and a later name row overwrites
                    // an earlier one.
                    snapshot.structuredName.loadFrom(mimeType, cursor);
                    // Multi-valued kinds add a new item for each row whose mimetype matches.
                    if ("vnd.android.cursor.item/phone_v2".equals(mimeType)) {
                        PhoneEntity phone = new PhoneEntity();
                        phone.loadFrom(cursor);
                        snapshot.phones.items.add(phone);
                    }
                    if ("vnd.android.cursor.item/email_v2".equals(mimeType)) {
                        EmailData email = new EmailData();
                        email.loadFrom(cursor);
                        snapshot.emails.rows.add(email);
                    }
                    snapshot.note.loadFrom(mimeType, cursor);
                    if ("vnd.android.cursor.item/postal-address_v2".equals(mimeType)) {
                        PostalAddress address = new PostalAddress();
                        address.loadFrom(cursor);
                        snapshot.addresses.addresses.add(address);
                    }
                    if ("vnd.android.cursor.item/im".equals(mimeType)) {
                        ImEntry im = new ImEntry();
                        im.loadFrom(cursor);
                        snapshot.ims.items.add(im);
                    }
                    if ("vnd.android.cursor.item/organization".equals(mimeType)) {
                        Organization organization = new Organization();
                        organization.loadFrom(cursor);
                        snapshot.organizations.items.add(organization);
                    }
                    snapshot.nickname.loadFrom(mimeType, cursor);
                    snapshot.photo.loadFrom(mimeType, cursor);
                    if ("vnd.android.cursor.item/website".equals(mimeType)) {
                        ContactWebsiteEntity website = new ContactWebsiteEntity();
                        website.loadFrom(cursor);
                        snapshot.websites.entities.add(website);
                    }
                    snapshot.groupMembership.loadFrom(mimeType, cursor);
                    if ("vnd.android.cursor.item/contact_event".equals(mimeType)) {
                        EventRecord event = new EventRecord();
                        event.loadFrom(cursor);
                        snapshot.events.rows.add(event);
                    }
                }
            } finally {
                // The finally block closes the cursor even if a loader throws.
                cursor.close();
            }
        }
    }

    /**
     * The raw contact insert goes first so every data insert can back-reference its index; when
     * the batch is applied, RAW_CONTACT_ID of those rows gets the id the first insert produced.
     */
    final ArrayList buildInsertOperations() {
        final ArrayList operations = new ArrayList();
        // operations is still empty here, so the index is 0.
        int rawContactInsertIndex = operations.size();
        // Null account type and name create the raw contact with no account.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        // Each kind appends its own data inserts; kinds with nothing to write, as Organization and
        // StructuredName show, add no operation.
        structuredName.addOperations(operations, rawContactInsertIndex);
        phones.addOperations(operations, rawContactInsertIndex);
        emails.addToOperations(operations, rawContactInsertIndex);
        note.addOperations(operations, rawContactInsertIndex);
        addresses.addToOperations(operations, rawContactInsertIndex);
        ims.addOperations(operations, rawContactInsertIndex);
        organizations.addOperations(operations, rawContactInsertIndex);
        nickname.addOperations(operations, rawContactInsertIndex);
        photo.addInsertOperation(operations, rawContactInsertIndex);
        websites.addOperations(operations, rawContactInsertIndex);
        groupMembership.addToOperations(operations, rawContactInsertIndex);
        events.addToOperations(operations, rawContactInsertIndex);
        return operations;
    }
}
