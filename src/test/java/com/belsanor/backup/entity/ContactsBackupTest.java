/*
 * Checks that contacts survive a backup and restore under Robolectric. Tests build raw contacts
 * and their data rows through the content resolver with rawContact and data, take a snapshot with
 * contacts, and then call EntityRun's backup and restore. Calling run.providers between those
 * steps installs new provider instances, so the restore writes into an emptied device. The
 * snapshot holds one sorted list of row strings per contact, so the order of rows inside a contact
 * doesn't matter, while contacts are ordered by raw contact id. Further tests check that backup
 * writes nothing onto external storage and no phone number into the log, and that a damaged bucket
 * makes restore throw and keeps the existing contacts.
 */
package com.belsanor.backup.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ContactsBackupTest {

	/**
	 * Entry in the form EntityRun.providers takes: the names before and after the ';' are each
	 * registered as a provider authority, while the package entry keeps the whole string.
	 */
	private static final String CONTACTS = "com.android.contacts;contacts";

	private EntityRun run;
	private ContentResolver cr;

	@Before
	public void setUp() {
		run = new EntityRun();
		cr = run.context.getContentResolver();
		// The run is created first because its constructor mounts external storage, and the
		// providers must exist before any insert.
		run.providers(CONTACTS);
	}

	/**
	 * Inserts a raw contact with no account and the given DELETED flag (1 marks it deleted), and
	 * returns the new row id parsed from the last path segment of the returned URI.
	 */
	private long rawContact(int deleted) {
		ContentValues v = new ContentValues();
		v.putNull(RawContacts.ACCOUNT_NAME);
		v.put(RawContacts.DELETED, deleted);
		return Long.parseLong(cr.insert(RawContacts.CONTENT_URI, v).getLastPathSegment());
	}

	/**
	 * Inserts one data row for the raw contact. pairs alternates column name and value, so it
	 * needs an even length or pairs[i + 1] runs past the end. A byte[] is stored as a blob and
	 * anything else as its String.valueOf text, so phone type 2 is stored as "2".
	 */
	private void data(long rawContactId, String mimeType, Object... pairs) {
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, rawContactId);
		v.put(Data.MIMETYPE, mimeType);
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof byte[]) {
				v.put((String) pairs[i], (byte[]) pairs[i + 1]);
			} else {
				v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
			}
		}
		cr.insert(Data.CONTENT_URI, v);
	}

	/** Per raw contact (not deleted), its data rows as sorted "mimetype|data1|..|data10|photo". */
	private List<List<String>> contacts() {
		List<List<String>> contacts = new ArrayList<List<String>>();
		// Only rows whose DELETED is not 1 are listed, ordered by _id, so the outer list follows
		// the insertion order of the surviving raw contacts.
		Cursor raw = cr.query(RawContacts.CONTENT_URI, new String[] { "_id" }, RawContacts.DELETED + " <> 1", null, "_id");
		while (raw.moveToNext()) {
			List<String> rows = new ArrayList<String>();
			// A null projection returns every column, so the data columns below can be looked up
			// by name and may be absent.
			Cursor c = cr.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?", new String[] { raw.getString(0) }, null);
			while (c.moveToNext()) {
				StringBuilder sb = new StringBuilder(c.getString(c.getColumnIndex(Data.MIMETYPE)));
				// data1 to data10 are printed in a fixed order. A missing column, a null and an
				// empty string all print as an empty field, so "not set" and "empty" compare equal
				// after a restore. For example, a phone row with data1 555-0100 and data2 1 gives
				// mimetype|555-0100|1||||||||.
				for (int i = 1; i <= 10; i++) {
					int column = c.getColumnIndex("data" + i);
					String value = column < 0 ? null : c.getString(column);
					sb.append('|').append(value == null || value.length() == 0 ? "" : value);
				}
				int photo = c.getColumnIndex("data15");
				// The photo bytes are appended as Arrays.toString text only when data15 holds a
				// blob, so photos are compared byte for byte and other rows get no extra field.
				if (photo >= 0 && c.getType(photo) == Cursor.FIELD_TYPE_BLOB) {
					sb.append('|').append(Arrays.toString(c.getBlob(photo)));
				}
				rows.add(sb.toString());
			}
			c.close();
			// Sorted because a contact's data rows may come back in another order; only which rows
			// belong to each contact is compared.
			Collections.sort(rows);
			contacts.add(rows);
		}
		raw.close();
		return contacts;
	}

	@Test
	public void contactsComeBackIntoAnEmptiedDevice() throws Exception {
		long anna = rawContact(0);
		data(anna, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", "Anna Berg", "data2", "Anna", "data3", "Berg");
		data(anna, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "+49 30 1234", "data2", 2);
		data(anna, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "+49 30 5678", "data2", 3);
		data(anna, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "anna@example.org", "data2", 1);
		data(anna, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data1", "Acme", "data4", "Engineer");
		data(anna, CommonDataKinds.Note.CONTENT_ITEM_TYPE, "data1", "Met at the fair");
		data(anna, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, "data1", "Annie");
		data(anna, CommonDataKinds.Website.CONTENT_ITEM_TYPE, "data1", "http://anna.example.org/");
		data(anna, CommonDataKinds.Event.CONTENT_ITEM_TYPE, "data1", "1980-04-01", "data2", 3);
		data(anna, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, "data15", new byte[] { 1, 2, 3, (byte) 0xff });
		long ben = rawContact(0);
		data(ben, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", "Ben Olsen", "data2", "Ben", "data3", "Olsen");
		data(ben, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "555-0100", "data2", 1);
		data(ben, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2", 1, "data4", "Main St 1", "data5", "PO 7",
				"data7", "Oslo", "data8", "Oslo", "data9", "0150", "data10", "Norway");
		data(ben, CommonDataKinds.Im.CONTENT_ITEM_TYPE, "data1", "ben@jabber.example", "data5", 7, "data6", "xmpp");
		// A contact flagged as deleted. The snapshot skips it, which is why the size is 2.
		long gone = rawContact(1);
		data(gone, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", "Deleted Person");
		List<List<String>> contacts = contacts();
		assertEquals(2, contacts.size());

		String bucket = run.backup(EntityType.CONTACTS);
		// New providers replace the populated ones, so after the restore only restored rows exist.
		run.providers(CONTACTS);
		run.restore(bucket);

		assertEquals(contacts, contacts());
		// Counts raw contacts with no DELETED filter, so this also fails if the deleted contact
		// was restored or a contact was duplicated.
		Cursor all = cr.query(RawContacts.CONTENT_URI, null, null, null, null);
		assertEquals(2, all.getCount());
		all.close();
	}

	/** While contacts are backed up, their data reaches neither the shared card nor the log. */
	@Test
	public void contactDataStaysOffTheCardAndTheLog() throws Exception {
		long anna = rawContact(0);
		data(anna, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "+49 30 1234", "data2", 2);
		// Records the names on external storage at each progress callback, that is, while the
		// backup is running.
		final List<String> onCard = new ArrayList<String>();
		// This transport writes into EntityRun.folder under the cache dir, not the card, so any
		// name that shows up on the card came from the handler itself.
		com.belsanor.backup.transport.SdCardTransport t = run.transport();
		t.checkAvailable();
		// The handler is driven directly: compressed, with the run's password and starting
		// progress 0.
		EntityType.CONTACTS.createHandler(run.context).backup(t, true, EntityRun.PASSWORD, new ProgressListener() {
			@Override
			public void onProgress(double progress) {
				onCard.addAll(Arrays.asList(Environment.getExternalStorageDirectory().list()));
			}

			@Override
			public boolean isCancelled() {
				return false;
			}

			@Override
			public void onFinished(double progress, boolean ok) {
			}
		}, 0);

		assertEquals(Collections.emptyList(), onCard);
		// Scans every message logged so far for part of the phone number inserted above.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("30 1234"));
		}
	}

	/** A backup that can't be read leaves the device's contacts and reports the restore as failed. */
	@Test
	public void anUnreadableBackupKeepsTheContacts() throws Exception {
		long anna = rawContact(0);
		data(anna, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "555-0100", "data2", 1);
		String bucket = run.backup(EntityType.CONTACTS);
		// Deletes the file named "contacts" from the entity folder so the restore finds no data to
		// read.
		new File(run.entityFolder(bucket, EntityType.CONTACTS), "contacts").delete();
		// The snapshot is taken from the populated device; the providers are not reset in this
		// test.
		List<List<String>> contacts = contacts();

		try {
			run.restore(bucket);
			fail();
		} catch (IOException expected) {
		}
		assertEquals(contacts, contacts());
		// EntityRun stores -1 for an onFinished call with ok false, so this shows that the last
		// reported finish was a failure.
		assertEquals(Double.valueOf(-1), run.finished.get(run.finished.size() - 1));
	}
}
