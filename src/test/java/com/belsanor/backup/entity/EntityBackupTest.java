/*
 * Round-trips table-based entities (SMS, call log, bookmarks, user dictionary, images, calendars,
 * events, alarms, launcher shortcuts) and the wallpaper through EntityRun, and checks the bucket's
 * backup info. Most tests fill providers with insert and take a snapshot with rows as pipe-joined
 * strings. They then back up, reinstall empty providers to act as a wiped device, restore, and
 * compare the snapshots. Other checks look at the stored files (a zip signature, no plain message
 * text) and at a cancelled restore. They also check the compression, encryption, entity order and
 * password saved in the backup info. The wallpaper is checked through a shadow whose peekDrawable
 * returns the stored bitmap.
 */
package com.belsanor.backup.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.transport.SdCardTransport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
public class EntityBackupTest {

	/**
	 * Entries in the form EntityRun.providers takes; the browser entry registers both names on
	 * either side of the ';'.
	 */
	private static final String[] AUTHORITIES = { "sms", "call_log", "com.android.browser;browser", "user_dictionary" };

	private EntityRun run;
	private ContentResolver cr;

	@Before
	public void setUp() {
		run = new EntityRun();
		cr = run.context.getContentResolver();
		// Installed before every test so each starts with empty providers for these authorities.
		run.providers(AUTHORITIES);
	}

	/**
	 * pairs alternates column and value. A Long value is stored as a number and any other value is
	 * cast to String, so passing an Integer would throw ClassCastException.
	 */
	private void insert(String uri, Object... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Long) {
				v.put((String) pairs[i], (Long) pairs[i + 1]);
			} else {
				v.put((String) pairs[i], (String) pairs[i + 1]);
			}
		}
		cr.insert(Uri.parse(uri), v);
	}

	/**
	 * Each row becomes its columns in the given order, each followed by '|', with rows in _id
	 * order. A null value appends as the text "null", so ("Hi there", null) gives "Hi
	 * there|null|".
	 */
	private List<String> rows(String uri, String... columns) {
		List<String> rows = new ArrayList<String>();
		Cursor c = cr.query(Uri.parse(uri), columns, null, null, "_id");
		while (c.moveToNext()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < columns.length; i++) {
				sb.append(c.getString(i)).append('|');
			}
			rows.add(sb.toString());
		}
		c.close();
		return rows;
	}

	@Test
	public void providerTablesComeBackInPlaceOfTheDevicesRows() throws Exception {
		insert("content://sms", "address", "+4915100001", "body", "Hi there", "date", 1000L, "type", 1L);
		insert("content://sms", "address", "+4915100002", "body", "See you", "date", 2000L, "type", 2L);
		insert("content://call_log/calls", "number", "555-1234", "duration", 61L, "date", 3000L, "type", 1L);
		insert("content://call_log/calls", "number", "555-9876", "duration", 5L, "date", 4000L, "type", 3L);
		insert("content://browser/bookmarks", "title", "News", "url", "http://example.org/", "bookmark", "1");
		insert("content://browser/bookmarks", "title", "Mail", "url", "http://example.com/", "bookmark", "1");
		insert("content://user_dictionary/words", "word", "Belsanor", "frequency", 250L, "locale", "de");
		insert("content://user_dictionary/words", "word", "quux", "frequency", 10L, "locale", "en");
		// The SMS and call snapshots include _id, so the restored rows must keep their ids;
		// bookmarks and words leave it out and compare only content and order.
		List<String> sms = rows("content://sms", "_id", "address", "body", "date", "type");
		List<String> calls = rows("content://call_log/calls", "_id", "number", "duration", "date", "type");
		List<String> bookmarks = rows("content://browser/bookmarks", "title", "url", "bookmark");
		List<String> words = rows("content://user_dictionary/words", "word", "frequency", "locale");

		String bucket = run.backup(EntityType.SMS, EntityType.CALL_LOG, EntityType.BOOKMARKS, EntityType.DICTIONARY);
		// Reads the SMS entity's stored file "data" as raw bytes to inspect its stored form.
		byte[] data = Files.readAllBytes(new File(run.entityFolder(bucket, EntityType.SMS), "data").toPath());
		// A zip archive begins with the ASCII bytes "PK", and this run is compressed.
		assertEquals("PK", new String(data, 0, 2, "US-ASCII"));
		// ISO-8859-1 maps each byte to exactly one char, so this finds the message body if it
		// appears in the file unchanged.
		assertFalse(new String(data, "ISO-8859-1").contains("Hi there"));
		assertTrue(new File(run.entityFolder(bucket, EntityType.CALL_LOG), "calls").length() > 0);

		// A device without these rows; a message it has of its own gives way to the restored ones.
		run.providers(AUTHORITIES);
		// This message has no counterpart in the backup. The equality check after the restore
		// fails if it is still present, and also requires the backed-up ids.
		insert("content://sms", "address", "+4915100003", "body", "Stale", "date", 3000L, "type", 1L);
		run.restore(bucket);

		assertEquals(sms, rows("content://sms", "_id", "address", "body", "date", "type"));
		assertEquals(calls, rows("content://call_log/calls", "_id", "number", "duration", "date", "type"));
		assertEquals(bookmarks, rows("content://browser/bookmarks", "title", "url", "bookmark"));
		assertEquals(words, rows("content://user_dictionary/words", "word", "frequency", "locale"));
	}

	/** A restore cancelled while the backup is read leaves the device's rows as they are. */
	@Test
	public void aCancelledTableRestoreKeepsTheDevicesRows() throws Exception {
		insert("content://sms", "address", "+4915100001", "body", "Hi there", "date", 1000L, "type", 1L);
		String bucket = run.backup(EntityType.SMS);
		run.providers(AUTHORITIES);
		insert("content://sms", "address", "+4915100003", "body", "Own", "date", 3000L, "type", 1L);
		// The snapshot leaves out _id, so only the device's own messages are compared.
		List<String> own = rows("content://sms", "address", "body");

		// From now on the run's listener answers true to isCancelled for the whole restore.
		run.cancelled = true;
		run.restore(bucket);

		assertEquals(own, rows("content://sms", "address", "body"));
	}

	@Test
	public void imagesCalendarAlarmsAndShortcutsComeBack() throws Exception {
		run.providers("media", "com.android.calendar", "com.android.deskclock", "com.android.launcher2.settings");
		// The photo is a real file on external storage that its row's _data points to, so the
		// restore must return the file as well as the row.
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
		photo.getParentFile().mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(photo);
		out.write(new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3 });
		out.close();
		insert("content://media/external/images/media", "_data", photo.getAbsolutePath(), "title", "Beach", "mime_type", "image/jpeg");
		// A second image row whose _data names a file that doesn't exist. The images snapshot
		// includes it, so the restore must bring this row back too.
		insert("content://media/external/images/media", "_data", photo.getAbsolutePath() + ".gone", "title", "Lost");
		insert("content://com.android.calendar/calendars", "name", "Home", "displayName", "Home", "color", 255L);
		// dtstart and calendar_id are passed as Strings because insert stores only Long values as
		// numbers.
		insert("content://com.android.calendar/events", "title", "Dentist", "dtstart", "1700000000000", "calendar_id", "1");
		insert("content://com.android.calendar/events", "title", "Party", "dtstart", "1700090000000", "calendar_id", "1");
		insert("content://com.android.deskclock/alarm", "hour", 7L, "minutes", 30L, "enabled", 1L, "message", "Work");
		insert("content://com.android.deskclock/alarm", "hour", 9L, "minutes", 0L, "enabled", 0L, "message", "Weekend");
		insert("content://com.android.launcher2.settings/favorites", "title", "Phone", "intent", "#Intent;end", "cellX", 1L);
		insert("content://com.android.launcher2.settings/favorites", "title", "Mail", "intent", "#Intent;end", "cellX", 2L);
		List<String> images = rows("content://media/external/images/media", "_data", "title");
		List<String> calendars = rows("content://com.android.calendar/calendars", "_id", "name", "color");
		List<String> events = rows("content://com.android.calendar/events", "_id", "title", "dtstart", "calendar_id");
		List<String> alarms = rows("content://com.android.deskclock/alarm", "_id", "hour", "minutes", "enabled", "message");
		List<String> shortcuts = rows("content://com.android.launcher2.settings/favorites", "_id", "title", "intent", "cellX");

		String bucket = run.backup(EntityType.IMAGES, EntityType.CALENDAR, EntityType.EVENTS, EntityType.ALARMS,
				EntityType.SHORTCUTS);
		run.providers("media", "com.android.calendar", "com.android.deskclock", "com.android.launcher2.settings");
		// Deleting the file after the backup means its return proves the restore wrote it; the
		// assertion also proves the file existed.
		assertTrue(photo.delete());
		run.restore(bucket);

		assertEquals(images, rows("content://media/external/images/media", "_data", "title"));
		// 5 is the number of bytes written to the photo above.
		assertEquals(5, photo.length());
		assertEquals(calendars, rows("content://com.android.calendar/calendars", "_id", "name", "color"));
		assertEquals(events, rows("content://com.android.calendar/events", "_id", "title", "dtstart", "calendar_id"));
		assertEquals(alarms, rows("content://com.android.deskclock/alarm", "_id", "hour", "minutes", "enabled", "message"));
		assertEquals(shortcuts, rows("content://com.android.launcher2.settings/favorites", "_id", "title", "intent", "cellX"));
	}

	@Test
	public void backupInfoKeepsItsFieldsAndRefusesAWrongPassword() throws Exception {
		insert("content://sms", "address", "+4915100001", "body", "Hi", "date", 1000L, "type", 1L);
		String bucket = run.backup(EntityType.SMS, EntityType.CONTACTS, EntityType.CALL_LOG);

		// A fresh transport opens the bucket folder, as a restore does, so the backupinfo is
		// loaded the same way.
		SdCardTransport t = run.transport();
		t.changeDirectory(bucket);
		BackupMeta meta = new BackupMeta(run.context);
		meta.load(t);
		assertTrue(meta.isCompressed());
		assertTrue(meta.isEncrypted());
		assertTrue(meta.getLength() > 0);
		List<EntityType> order = new ArrayList<EntityType>();
		// getOrderedEntities gives the handlers in restore order; only their types are collected
		// for comparison.
		for (BackupHandler h : meta.getOrderedEntities()) {
			order.add(h.getType());
		}
		// Contacts and then the call log are restored last.
		assertEquals(EntityType.SMS, order.get(0));
		assertEquals(EntityType.CONTACTS, order.get(1));
		assertEquals(EntityType.CALL_LOG, order.get(2));
		assertTrue(meta.checkPassword(EntityRun.PASSWORD));
		assertFalse(meta.checkPassword("wrong"));
		// An empty password is refused as well.
		assertFalse(meta.checkPassword(""));

		// This password's test block starts with a byte that its stored decimal form drops.
		meta.setPassword("pw173");
		// Saving and loading into a new BackupMeta checks that the changed password survives its
		// stored form.
		meta.save(t);
		BackupMeta other = new BackupMeta(run.context);
		other.load(t);
		assertTrue(other.checkPassword("pw173"));
		assertFalse(other.checkPassword("pw174"));
	}

	/** Robolectric's wallpaper service keeps the bitmap but does not hand it to peekDrawable as a device does. */
	@Implements(WallpaperManager.class)
	public static class ShadowPeekWallpaperManager extends ShadowWallpaperManager {
		/**
		 * Wraps the bitmap the shadow holds for the given kind of wallpaper in a BitmapDrawable,
		 * or returns null when none is set.
		 */
		@Implementation
		protected Drawable peekDrawable(int which) {
			Bitmap bitmap = getBitmap(which);
			return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
		}
	}

	@Test
	@Config(shadows = ShadowPeekWallpaperManager.class)
	public void wallpaperComesBack() throws Exception {
		WallpaperManager wm = WallpaperManager.getInstance(run.context);
		Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		// One colour plus a single different pixel, on a 4 by 3 image, so the comparison would
		// catch a shifted, flipped or resized picture.
		picture.eraseColor(0xff336699);
		picture.setPixel(1, 2, 0xffcc0000);
		wm.setBitmap(picture);
		// accepts is true while a wallpaper is set.
		assertTrue(EntityType.WALLPAPER.createHandler(run.context).accepts(TransportType.SDCARD));
		String bucket = run.backup(EntityType.WALLPAPER);
		// After the shadow is reset, accepts reports false, which shows the device has no
		// wallpaper before the restore.
		ShadowWallpaperManager.reset();
		assertFalse(EntityType.WALLPAPER.createHandler(run.context).accepts(TransportType.SDCARD));
		run.restore(bucket);
		// sameAs compares dimensions, config and pixel data.
		assertTrue(picture.sameAs(((BitmapDrawable) wm.peekDrawable()).getBitmap()));
	}
}
