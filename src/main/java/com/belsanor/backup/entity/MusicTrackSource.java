/*
 * Lists the columns of music tracks in the audio media table, mapping each name to a ColumnType.
 * Projection and type lookups go through helpers in the base class. The query keeps only rows
 * whose is_music flag is 1, and the class answers true to isKeepIds.
 */
package com.belsanor.backup.entity;

import android.net.Uri;

import com.belsanor.backup.db.ColumnType;
import com.belsanor.backup.db.ProviderQuery;

import java.util.HashMap;

final class MusicTrackSource extends BaseContentEntity {
    /**
     * Filled once in the static block and shared by every instance.
     */
    private static HashMap columnTypes = new HashMap();

    @Override
    public final ColumnType getColumnType(String columnName) {
        // Lookup of a column's type is delegated to the base helper, which is given the static
        // map.
        return toFieldType(columnTypes, columnName);
    }

    @Override
    public final String[] getColumnNames() {
        return getProjection(columnTypes);
    }

    @Override
    public final ProviderQuery getQuery(Uri uri) {
        // Tracks with is_music=0, such as a sound flagged only as a ringtone, are left out of the
        // query.
        return new ProviderQuery(uri, getProjection(columnTypes), "is_music=1");
    }

    @Override
    public final boolean isKeepIds() {
        // Always true for this source; AudioMusicEntity restores tracks through it before the
        // member rows that refer to audio_id values.
        return true;
    }

    static {
        columnTypes.put("_id", ColumnType.LONG);
        columnTypes.put("_data", ColumnType.EXTFILE);
        columnTypes.put("_size", ColumnType.INT);
        columnTypes.put("mime_type", ColumnType.STRING);
        columnTypes.put("date_added", ColumnType.LONG);
        columnTypes.put("date_modified", ColumnType.LONG);
        columnTypes.put("title", ColumnType.STRING);
        columnTypes.put("duration", ColumnType.STRING);
        columnTypes.put("artist", ColumnType.STRING);
        columnTypes.put("composer", ColumnType.STRING);
        columnTypes.put("album", ColumnType.STRING);
        columnTypes.put("track", ColumnType.INT);
        columnTypes.put("year", ColumnType.INT);
        columnTypes.put("is_ringtone", ColumnType.INT);
        columnTypes.put("is_music", ColumnType.INT);
        columnTypes.put("is_alarm", ColumnType.INT);
        columnTypes.put("is_notification", ColumnType.INT);
        columnTypes.put("is_podcast", ColumnType.INT);
        columnTypes.put("bookmark", ColumnType.INT);
    }
}
