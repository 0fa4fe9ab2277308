/*
 * Maps a provider URI to a fixed table of column names and their ColumnType, and also carries
 * three boolean flags set from outside. All tables live in one static map filled on the first
 * construction, keyed by the URI's string form. Each constructor call picks the table for its URI,
 * and getColumnType then answers from that table. A URI with no table, or a column not listed in
 * it, yields ColumnType.UNKNOWN. The flags start false and are only changed through their setters.
 */
package com.belsanor.backup.db;

import android.net.Uri;

import com.belsanor.backup.entity.EntityType;

import java.util.HashMap;

public final class ProviderSchema implements ColumnSchema {
    /**
     * Shared by every instance and null until the first constructor call fills it. Its keys are
     * Uri.toString() values and its values are maps from column name to ColumnType.
     */
    private static HashMap columnMaps = null;
    /**
     * These three flags default to false, and only the setters change them.
     */
    private boolean clearTable;
    private boolean insertRows;
    private boolean keepIds;
    /**
     * This is a reference into the shared table, not a copy, and it stays null when the URI has no
     * table.
     */
    private HashMap columnMap;

    public ProviderSchema(Uri uri) {
        super();
        this.columnMap = null;
        // The null check runs the init methods only once. Their order matters: if two entity types
        // shared a URI string, the later init would replace the earlier table for that key.
        if(columnMaps == null) {
            columnMaps = new HashMap();
            initBookmarks();
            initSms();
            initCallLog();
            initDictionary();
            initImages();
            initVideo();
            initAlarms();
            initCalendars();
            initEvents();
            initShortcuts();
        }

        // The match is on the exact string form of the URI. For example, a URI that differs from a
        // registered one only by a trailing slash finds no table, so every column reports UNKNOWN.
        this.columnMap = (HashMap)columnMaps.get(uri.toString());
    }

    @Override
    public final ColumnType getColumnType(String columnName) {
        // UNKNOWN covers both a URI with no table and a name missing from the table.
        ColumnType retType = ColumnType.UNKNOWN;
        // The keys are plain HashMap strings, so the match is case-sensitive. For example, "Title"
        // is not found in a table that lists "title" and gives UNKNOWN.
        if(this.columnMap != null && this.columnMap.containsKey(columnName)) {
            retType = (ColumnType)this.columnMap.get(columnName);
        }

        return retType;
    }

    public final void setClearTable(boolean value) {
        this.clearTable = value;
    }

    public final void setInsertRows(boolean value) {
        this.insertRows = value;
    }

    public final void setKeepIds(boolean value) {
        this.keepIds = value;
    }

    @Override
    public final boolean isClearTable() {
        return this.clearTable;
    }

    @Override
    public final boolean isInsertRows() {
        return this.insertRows;
    }

    @Override
    public final boolean isKeepIds() {
        return this.keepIds;
    }

    /**
     * Bookmark columns: _id is INT, the three image columns are BLOB, and the rest are STRING,
     * including visits and date.
     */
    private static void initBookmarks() {
        HashMap map = new HashMap();
        map.put("_id", ColumnType.INT);
        map.put("title", ColumnType.STRING);
        map.put("url", ColumnType.STRING);
        map.put("visits", ColumnType.STRING);
        map.put("date", ColumnType.STRING);
        map.put("created", ColumnType.STRING);
        map.put("description", ColumnType.STRING);
        map.put("bookmark", ColumnType.STRING);
        map.put("favicon", ColumnType.BLOB);
        map.put("thumbnail", ColumnType.BLOB);
        map.put("touch_icon", ColumnType.BLOB);
        map.put("user_entered", ColumnType.STRING);
        // One map instance is registered under every bookmark URI, so all of those URIs share the
        // same column table.
        for (Uri uri : EntityType.BOOKMARKS.getUris()) {
            columnMaps.put(uri.toString(), map);
        }

    }

    /**
     * SMS columns. The five SKIP entries make those names report SKIP instead of falling through
     * to UNKNOWN.
     */
    private static void initSms() {
        HashMap map = new HashMap();
        map.put("_id", ColumnType.INT);
        map.put("address", ColumnType.STRING);
        // The date column here is LONG, whereas the bookmarks table types date as STRING, because
        // each URI carries its own table.
        map.put("date", ColumnType.LONG);
        map.put("protocol", ColumnType.INT);
        map.put("read", ColumnType.INT);
        map.put("status", ColumnType.INT);
        map.put("type", ColumnType.INT);
        map.put("reply_path_present", ColumnType.INT);
        map.put("subject", ColumnType.STRING);
        map.put("body", ColumnType.STRING);
        map.put("service_center", ColumnType.STRING);
        map.put("thread_id", ColumnType.SKIP);
        map.put("person", ColumnType.SKIP);
        map.put("locked", ColumnType.SKIP);
        map.put("error_code", ColumnType.SKIP);
        map.put("seen", ColumnType.SKIP);
        for (Uri uri : EntityType.SMS.getUris()) {
            columnMaps.put(uri.toString(), map);
        }

    }

    private static void initCallLog() {
        HashMap map = new HashMap();
        // Unlike most tables here, the call log types _id as LONG.
        map.put("_id", ColumnType.LONG);
        map.put("number", ColumnType.STRING);
        map.put("date", ColumnType.LONG);
        map.put("duration", ColumnType.INT);
        map.put("type", ColumnType.INT);
        map.put("new", ColumnType.INT);
        map.put("name", ColumnType.STRING);
        map.put("numbertype", ColumnType.INT);
        map.put("numberlabel", ColumnType.STRING);
        for (Uri uri : EntityType.CALL_LOG.getUris()) {
            columnMaps.put(uri.toString(), map);
        }

    }

    private static void initDictionary() {
        HashMap map = new HashMap();
        map.put("_id", ColumnType.INT);
        map.put("appid", ColumnType.INT);
        map.put("frequency", ColumnType.INT);
        map.put("locale", ColumnType.STRING);
        map.put("word", ColumnType.STRING);
        for (Uri uri : EntityType.DICTIONARY.getUris()) {
            columnMaps.put(uri.toString(), map);
        }

    }

    private static void initImages() {
        HashMap map = new HashMap();
        map.put("_id", ColumnType.INT);
        // _data is the only EXTDATA column in this table, and the video table types it the same
        // way.
        map.put("_data", ColumnType.EXTDATA);
        map.put("_display_name", ColumnType.STRING);
        map.put("_size", ColumnType.LONG);
        map.put("mime_type", ColumnType.STRING);
        map.put("title", ColumnType.STRING);
        map.put("date_added", ColumnType.LONG);
        map.put("date_modified", ColumnType.LONG);
        map.put("description", ColumnType.STRING);
        map.put("picasa_id", ColumnType.STRING);
        map.put("isprivate", ColumnType.STRING);
        map.put("latitude", ColumnType.STRING);
        map.put("longitude", ColumnType.STRING);
        map.put("datetaken", ColumnType.STRING);
        map.put("orientation", ColumnType.STRING);
        map.put("mini_thumb_magic", ColumnType.STRING);
        map.put("bucket_id", ColumnType.STRING);
        map.put("bucket_display_name", ColumnType.STRING);
        map.put("favorite", ColumnType.STRING);
        map.put("lock_screen", ColumnType.STRING);
        for (Uri uri : EntityType.IMAGES.getUris()) {
            columnMaps.put(uri.toString(), map);
        }

    }

    /**
     * Video columns largely mirror the image table. Here duration and the location and date-taken
     * fields are typed as STRING.
     */
    private static void initVideo() {
        HashMap map = new HashMap();
        map.put("_id", ColumnType.INT);
        map.put("_data", ColumnType.EXTDATA);
        map.put("_display_name", ColumnType.STRING);
        map.put("_size", ColumnType.LONG);
        map.put("mime_type", ColumnType.STRING);
        map.put("date_added", ColumnType.LONG);
        map.put("date_modified", ColumnType.LONG);
        map.put("title", ColumnType.STRING);
        map.put("duration", ColumnType.STRING);
        map.put("artist", ColumnType.STRING);
        map.put("album", ColumnType.STRING);
        map.put("resolution", ColumnType.STRING);
        map.put("description", ColumnType.STRING);
        map.put("isprivate", ColumnType.STRING);
        map.put("tags", ColumnType.STRING);
        map.put("category", ColumnType.STRING);
        map.put("language", ColumnType.STRING);
        map.put("mini_thumb_data", ColumnType.STRING);
        map.put("latitude", ColumnType.STRING);
        map.put("longitude", ColumnType.STRING);
        map.put("datetaken", ColumnType.STRING);
        map.put("mini_thumb_magic", ColumnType.STRING);
        map.put("favorite", ColumnType.STRING);
        map.put("bucket_id", ColumnType.STRING);
        map.put("bucket_display_name", ColumnType.STRING);
        map.put("bookmark", ColumnType.STRING);
        for (Uri uri : EntityType.VIDEO.getUris()) {
            columnMaps.put(uri.toString(), map);
        }

    }

    /**
     * Alarm times and day masks are LONG, and the on/off style fields are INT.
     */
    private static void initAlarms() {
        HashMap map = new HashMap();
        map.put("_id", ColumnType.INT);
        map.put("hour", ColumnType.LONG);
        map.put("minutes", ColumnType.LONG);
        map.put("daysofweek", ColumnType.LONG);
        map.put("alarmtime", ColumnType.LONG);
        map.put("enabled", ColumnType.INT);
        map.put("vibrate", ColumnType.INT);
        map.put("message", ColumnType.STRING);
        map.put("alert", ColumnType.STRING);
        map.put("snoozed", ColumnType.INT);
        for (Uri uri : EntityType.ALARMS.getUris()) {
            columnMaps.put(uri.toString(), map);
        }

    }

    /**
     * In the calendars table the sync columns carry real types, such as _sync_id as INT. The
     * events table marks the same names SKIP.
     */
    private static void initCalendars() {
        HashMap map = new HashMap();
        map.put("_id", ColumnType.INT);
        map.put("_sync_account", ColumnType.STRING);
        map.put("_sync_account_type", ColumnType.STRING);
        map.put("_sync_id", ColumnType.INT);
        map.put("_sync_version", ColumnType.STRING);
        map.put("_sync_time", ColumnType.STRING);
        map.put("_sync_local_id", ColumnType.INT);
        map.put("_sync_dirty", ColumnType.STRING);
        map.put("_sync_mark", ColumnType.STRING);
        map.put("url", ColumnType.STRING);
        map.put("name", ColumnType.STRING);
        map.put("displayName", ColumnType.STRING);
        map.put("displayOrder", ColumnType.STRING);
        map.put("hidden", ColumnType.INT);
        map.put("color", ColumnType.INT);
        map.put("access_level", ColumnType.INT);
        map.put("selected", ColumnType.INT);
        map.put("sync_events", ColumnType.INT);
        map.put("ownerAccount", ColumnType.STRING);
        map.put("location", ColumnType.STRING);
        map.put("timezone", ColumnType.STRING);
        for (Uri uri : EntityType.CALENDAR.getUris()) {
            columnMaps.put(uri.toString(), map);
        }

    }

    /**
     * Only the first fourteen entries of the events table are typed. Every entry after
     * transparency is SKIP.
     */
    private static void initEvents() {
        HashMap map = new HashMap();
        map.put("_id", ColumnType.INT);
        map.put("description", ColumnType.STRING);
        map.put("title", ColumnType.STRING);
        map.put("dtend", ColumnType.STRING);
        map.put("dtstart", ColumnType.STRING);
        map.put("rdate", ColumnType.STRING);
        map.put("exdate", ColumnType.STRING);
        map.put("allDay", ColumnType.STRING);
        map.put("calendar_id", ColumnType.STRING);
        map.put("eventLocation", ColumnType.STRING);
        map.put("eventStatus", ColumnType.INT);
        map.put("visibility", ColumnType.INT);
        map.put("hasAlarm", ColumnType.INT);
        map.put("transparency", ColumnType.INT);
        // _sync_id here reports SKIP, while the calendars table reports INT for the same name.
        map.put("_sync_id", ColumnType.SKIP);
        map.put("_sync_dirty", ColumnType.SKIP);
        map.put("_sync_version", ColumnType.SKIP);
        map.put("_sync_local_id", ColumnType.SKIP);
        map.put("_sync_time", ColumnType.SKIP);
        map.put("htmlUri", ColumnType.SKIP);
        map.put("parentID", ColumnType.SKIP);
        map.put("hasExtendedProperties", ColumnType.SKIP);
        map.put("originalEvent", ColumnType.SKIP);
        map.put("commentsUri", ColumnType.SKIP);
        map.put("last_update_time", ColumnType.SKIP);
        map.put("selected", ColumnType.SKIP);
        map.put("duration", ColumnType.SKIP);
        map.put("color", ColumnType.SKIP);
        map.put("lastDate", ColumnType.SKIP);
        map.put("_sync_account", ColumnType.SKIP);
        map.put("access_level", ColumnType.SKIP);
        map.put("eventTimezone", ColumnType.SKIP);
        map.put("originalAllDay", ColumnType.SKIP);
        map.put("iCalGUID", ColumnType.SKIP);
        map.put("rrule", ColumnType.SKIP);
        map.put("url", ColumnType.SKIP);
        map.put("exrule", ColumnType.SKIP);
        map.put("originalInstanceTime", ColumnType.SKIP);
        map.put("importance", ColumnType.SKIP);
        map.put("selfAttendeeStatus", ColumnType.SKIP);
        map.put("timezone", ColumnType.SKIP);
        map.put("sync_source", ColumnType.SKIP);
        for (Uri uri : EntityType.EVENTS.getUris()) {
            columnMaps.put(uri.toString(), map);
        }

    }

    /**
     * Shortcut columns: _id is LONG as in the call log, icon is the single BLOB, and layout
     * positions and spans are INT.
     */
    private static void initShortcuts() {
        HashMap map = new HashMap();
        map.put("_id", ColumnType.LONG);
        map.put("title", ColumnType.STRING);
        map.put("intent", ColumnType.STRING);
        map.put("container", ColumnType.INT);
        map.put("screen", ColumnType.INT);
        map.put("cellX", ColumnType.INT);
        map.put("cellY", ColumnType.INT);
        map.put("spanX", ColumnType.INT);
        map.put("spanY", ColumnType.INT);
        map.put("itemType", ColumnType.INT);
        map.put("appWidgetId", ColumnType.INT);
        map.put("isShortcut", ColumnType.INT);
        map.put("iconType", ColumnType.INT);
        map.put("iconPackage", ColumnType.STRING);
        map.put("iconResource", ColumnType.STRING);
        map.put("icon", ColumnType.BLOB);
        map.put("uri", ColumnType.STRING);
        map.put("displayMode", ColumnType.INT);
        for (Uri uri : EntityType.SHORTCUTS.getUris()) {
            columnMaps.put(uri.toString(), map);
        }

    }

    /**
     * This returns null rather than a column list, so this schema exposes its columns only one
     * name at a time through getColumnType.
     */
    @Override
    public final String[] getColumnNames() {
        return null;
    }

}
