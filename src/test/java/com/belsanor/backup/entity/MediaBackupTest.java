/*
 * Round-trips audio tracks through the media provider and EntityRun, together with their files on
 * external storage and their genre and playlist links. track writes a small file and a media row
 * flagged as music, alarm, notification, podcast or ringtone, and row adds a genre or playlist.
 * tracks and members take snapshots of the provider, and emptyDevice resets the providers and
 * wipes the card before a restore. The music test also checks that members point at the same track
 * ids and keep their playlist order. It then checks that an emptied entity folder makes restore
 * throw and report failure. The second test covers the other four kinds of sound.
 */
package com.belsanor.backup.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaBackupTest {

	private final Uri MEDIA = MediaStore.Audio.Media.getContentUri("external");
	private final Uri GENRES = MediaStore.Audio.Genres.getContentUri("external");
	private final Uri PLAYLISTS = MediaStore.Audio.Playlists.getContentUri("external");

	private EntityRun run;
	private ContentResolver cr;

	@Before
	public void setUp() {
		run = new EntityRun();
		cr = run.context.getContentResolver();
		run.providers("media");
	}

	/** A track file in external storage and its media row; returns the row id. */
	private long track(String folder, String name, String flag, String title) throws Exception {
		File file = new File(new File(Environment.getExternalStorageDirectory(), folder), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(("sound of " + title).getBytes("UTF-8"));
		out.close();
		ContentValues v = new ContentValues();
		v.put("_data", file.getAbsolutePath());
		v.put("title", title);
		v.put("artist", "Band " + title);
		v.put("mime_type", "audio/mpeg");
		v.put("duration", "1000");
		// For example, flag "is_alarm" gives 0, 1, 0, 0, 0 in the order listed here.
		for (String f : new String[] { "is_music", "is_alarm", "is_notification", "is_podcast", "is_ringtone" }) {
			v.put(f, f.equals(flag) ? 1 : 0);
		}
		return Long.parseLong(cr.insert(MEDIA, v).getLastPathSegment());
	}

	/**
	 * Inserts a row holding only a name, used for genres and playlists, and returns its id.
	 */
	private long row(Uri uri, String name) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		return Long.parseLong(cr.insert(uri, v).getLastPathSegment());
	}

	/** title|artist|flag|file name|file text of each track, by title. */
	private List<String> tracks() throws Exception {
		List<String> rows = new ArrayList<String>();
		Cursor c = cr.query(MEDIA, new String[] { "title", "artist", "is_music", "is_alarm", "is_notification", "is_podcast",
				"is_ringtone", "_data" }, null, null, "title");
		while (c.moveToNext()) {
			File file = new File(c.getString(7));
			// The five flags are joined as digits, so an alarm track shows 01000. Reading the file
			// means a track whose file is missing fails the snapshot with an exception.
			rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + c.getInt(3) + c.getInt(4) + c.getInt(5)
					+ c.getInt(6) + "|" + file.getName() + "|" + new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		}
		c.close();
		return rows;
	}

	/**
	 * Values of one column, sorted by that column.
	 */
	private List<String> members(Uri uri, String column) {
		List<String> rows = new ArrayList<String>();
		Cursor c = cr.query(uri, new String[] { column }, null, null, column);
		while (c.moveToNext()) {
			rows.add(c.getString(0));
		}
		c.close();
		return rows;
	}

	/**
	 * New providers and a recreated, empty card, so none of the backed-up rows or files remain
	 * before the restore.
	 */
	private void emptyDevice() {
		run.providers("media");
		EntityRun.delete(Environment.getExternalStorageDirectory());
		Environment.getExternalStorageDirectory().mkdirs();
	}

	@Test
	public void musicWithGenresAndPlaylistsComesBack() throws Exception {
		long one = track("Music", "one.mp3", "is_music", "One");
		long two = track("Music", "two.mp3", "is_music", "Two");
		long rock = row(GENRES, "Rock");
		// The same ContentValues is reused with only audio_id changed, putting both tracks into
		// the genre.
		ContentValues member = new ContentValues();
		member.put("audio_id", one);
		cr.insert(MediaStore.Audio.Genres.Members.getContentUri("external", rock), member);
		member.put("audio_id", two);
		cr.insert(MediaStore.Audio.Genres.Members.getContentUri("external", rock), member);
		long best = row(PLAYLISTS, "Best");
		// The playlist lists track two first and track one second, the reverse of insertion, so
		// the order check below catches a restore that falls back to id order.
		ContentValues entry = new ContentValues();
		entry.put("audio_id", two);
		entry.put("play_order", 1);
		cr.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", best), entry);
		entry.put("audio_id", one);
		entry.put("play_order", 2);
		cr.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", best), entry);
		List<String> tracks = tracks();

		String bucket = run.backup(EntityType.AUDIO_MUSIC);
		emptyDevice();
		run.restore(bucket);

		assertEquals(tracks, tracks());
		// Querying by the old id of track one finds a row with the same path, so the track kept
		// its id.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Music/one.mp3").getAbsolutePath(),
				members(MediaStore.Audio.Media.getContentUri("external", one), "_data").get(0));
		// Members are fetched under the genre's old id, so the genre also kept its id and both
		// links.
		assertEquals(2, members(MediaStore.Audio.Genres.Members.getContentUri("external", rock), "audio_id").size());
		assertEquals(Arrays.asList("Rock"), members(GENRES, "name"));
		Cursor c = cr.query(MediaStore.Audio.Playlists.Members.getContentUri("external", best), new String[] { "audio_id" },
				null, null, "play_order");
		List<Long> order = new ArrayList<Long>();
		while (c.moveToNext()) {
			order.add(c.getLong(0));
		}
		c.close();
		assertEquals(Arrays.asList(two, one), order);
		assertEquals(Arrays.asList("Best"), members(PLAYLISTS, "name"));

		// A music backup that can't be read is reported as a failed restore.
		File music = run.entityFolder(bucket, EntityType.AUDIO_MUSIC);
		// Replaces the entity folder with an empty one, so the restore finds nothing to read.
		EntityRun.delete(music);
		music.mkdirs();
		try {
			run.restore(bucket);
			fail();
		} catch (java.io.IOException expected) {
		}
		assertEquals(Double.valueOf(-1), run.finished.get(run.finished.size() - 1));
	}

	@Test
	public void alarmNotificationPodcastAndRingtoneSoundsComeBack() throws Exception {
		track("Alarms", "wake.ogg", "is_alarm", "Wake");
		track("Alarms", "nap.ogg", "is_alarm", "Nap");
		track("Notifications", "ping.ogg", "is_notification", "Ping");
		track("Notifications", "pong.ogg", "is_notification", "Pong");
		track("Podcasts", "talk.mp3", "is_podcast", "Talk");
		track("Podcasts", "news.mp3", "is_podcast", "News");
		track("Ringtones", "ring.ogg", "is_ringtone", "Ring");
		track("Ringtones", "bell.ogg", "is_ringtone", "Bell");
		List<String> tracks = tracks();

		String bucket = run.backup(EntityType.AUDIO_ALARM, EntityType.AUDIO_NOTIFICATION, EntityType.AUDIO_PODCAST,
				EntityType.AUDIO_RINGTONE);
		emptyDevice();
		run.restore(bucket);

		assertEquals(tracks, tracks());
		for (String folder : new String[] { "Alarms", "Notifications", "Podcasts", "Ringtones" }) {
			// Each folder holds exactly its two restored files.
			assertEquals(folder, 2, new File(Environment.getExternalStorageDirectory(), folder).list().length);
		}
		// onFinished never reported failure (stored as -1) in any of these runs.
		assertFalse(run.finished.contains(-1.0));
	}
}
