/*
 * The kinds of backup data, with their resource names, provider URIs and restore behaviour. Each
 * constant stores string resource ids for its folder key and display name, its parsed provider
 * URIs, and three flags that a restore reads: whether existing rows stay, whether inserts are
 * skipped, and whether ids are kept. createHandler maps a constant to the handler class that does
 * its work, with ContentResolverEntity as the default for plain provider tables.
 */
package com.belsanor.backup.entity;

import android.content.Context;
import android.net.Uri;

import com.belsanor.backup.pro.R;

/**
 * The kinds of data a task can back up. The constant names are stored in the database and in
 * backups, so they never change.
 */
public enum EntityType {
	/**
	 * The arguments are the name resource, display resource, provider URIs, keep existing rows,
	 * skip insert and keep ids; every constant with null URIs has its own case in createHandler.
	 */
	CONTACTS(R.string.entity_contacts, R.string.entity_display_contacts, null, false, false, true),
	SMS(R.string.entity_sms, R.string.entity_display_sms, new String[] {
			"content://sms" }, false, false, true),
	CALL_LOG(R.string.entity_call_log, R.string.entity_display_call_log, new String[] {
			"content://call_log/calls" }, false, false, true),
	BOOKMARKS(R.string.entity_bookmarks, R.string.entity_display_bookmarks, new String[] {
			"content://browser/bookmarks" }, false, false, true),
	CALENDAR(R.string.entity_calendar, R.string.entity_display_calendar, new String[] {
			"content://calendar/calendars", "content://com.android.calendar/calendars" }, false, false, true),
	EVENTS(R.string.entity_events, R.string.entity_display_events, new String[] {
			"content://calendar/events", "content://com.android.calendar/events" }, false, false, true),
	ALARMS(R.string.entity_alarms, R.string.entity_display_alarms, new String[] {
			"content://com.android.alarmclock/alarm", "content://com.android.deskclock/alarm" }, false, false, true),
	DICTIONARY(R.string.entity_dictionary, R.string.entity_display_dictionary, new String[] {
			"content://user_dictionary/words" }, false, false, true),
	SHORTCUTS(R.string.entity_shortcuts, R.string.entity_display_shortcuts, new String[] {
			"content://com.android.launcher.settings/favorites",
			"content://com.android.launcher2.settings/favorites" }, false, false, true),
	// Media rows own their files: existing rows are kept and restored rows get new ids.
	IMAGES(R.string.entity_images, R.string.entity_display_images, new String[] {
			"content://media/external/images/media" }, true, false, false),
	VIDEO(R.string.entity_video, R.string.entity_display_video, new String[] {
			"content://media/external/video/media" }, true, false, false),
	AUDIO_MUSIC(R.string.entity_audio_music, R.string.entity_display_audio_music, null, false, false, true),
	AUDIO_ALARM(R.string.entity_audio_alarm, R.string.entity_display_audio_alarm, null, false, false, true),
	AUDIO_NOTIFICATION(R.string.entity_audio_notification, R.string.entity_display_audio_notification, null, false, false, true),
	AUDIO_PODCAST(R.string.entity_audio_podcast, R.string.entity_display_audio_podcast, null, false, false, true),
	AUDIO_RINGTONE(R.string.entity_audio_ringtone, R.string.entity_display_audio_ringtone, null, false, false, true),
	WALLPAPER(R.string.entity_wallpaper, R.string.entity_display_wallpaper, null, false, false, true),
	SDCARD(R.string.entity_sdcard, R.string.entity_display_sdcard, null, false, false, true),
	APPLICATIONS(R.string.entity_applications, R.string.entity_display_applications, null, false, false, true);

	private final int nameRes;
	private final int displayNameRes;
	private final Uri[] uris;
	private final boolean keepExistingRows;
	/**
	 * No constant sets this flag to true.
	 */
	private final boolean skipInsert;
	private final boolean keepIds;

	EntityType(int nameRes, int displayNameRes, String[] uris, boolean keepExistingRows, boolean skipInsert,
			boolean keepIds) {
		this.nameRes = nameRes;
		this.displayNameRes = displayNameRes;
		if (uris == null) {
			this.uris = null;
		} else {
			// The URIs are parsed once, when the enum class is loaded.
			this.uris = new Uri[uris.length];
			for (int i = 0; i < uris.length; i++) {
				this.uris[i] = Uri.parse(uris[i]);
			}
		}
		this.keepExistingRows = keepExistingRows;
		this.skipInsert = skipInsert;
		this.keepIds = keepIds;
	}

	/**
	 * A new handler for this type on every call.
	 */
	public final BackupHandler createHandler(Context context) {
		// Every type without a case here, such as SMS or IMAGES, uses the generic
		// ContentResolverEntity.
		switch (this) {
		case CONTACTS: return new ContactsEntity(context, this);
		case APPLICATIONS: return new ApplicationsEntity(context, this);
		case SDCARD: return new SdCardEntity(context);
		case AUDIO_MUSIC: return new AudioMusicEntity(context);
		case AUDIO_ALARM: return new AudioAlarmEntity(context);
		case AUDIO_NOTIFICATION: return new AudioNotificationEntity(context);
		case AUDIO_PODCAST: return new AudioPodcastEntity(context);
		case AUDIO_RINGTONE: return new AudioRingtoneEntity(context);
		case WALLPAPER: return new WallpaperEntity(this, context);
		default: return new ContentResolverEntity(context, this);
		}
	}

	/**
	 * The provider URIs of the type, or null for types that are not provider tables.
	 */
	public final Uri[] getUris() {
		// The internal array is returned, so a change made by a caller would affect every later
		// user of the constant.
		return uris;
	}

	/**
	 * The key of the type: the folder name of its data in a backup.
	 */
	public final String getName(Context context) {
		return context.getString(nameRes);
	}

	/**
	 * The name shown to the user.
	 */
	public final String getDisplayName(Context context) {
		return context.getString(displayNameRes);
	}

	/**
	 * True when a restore keeps the rows already in the provider.
	 */
	public final boolean isKeepExistingRows() {
		return keepExistingRows;
	}

	/**
	 * True when a restore inserts no rows.
	 */
	public final boolean isSkipInsert() {
		return skipInsert;
	}

	/**
	 * True when restored rows keep their backed-up _id.
	 */
	public final boolean isKeepIds() {
		return keepIds;
	}
}
