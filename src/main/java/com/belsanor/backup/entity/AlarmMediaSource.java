/*
 * Lists the audio-media columns that an alarm-sound backup reads and writes. A static map from
 * column name to ColumnType is filled once when the class loads. That map backs the projection,
 * the type lookup for each column, and a query limited to rows flagged as alarms.
 */
package com.belsanor.backup.entity;

import android.net.Uri;

import com.belsanor.backup.db.ColumnType;
import com.belsanor.backup.db.ProviderQuery;

import java.util.HashMap;

final class AlarmMediaSource extends BaseContentEntity {
    /**
     * Shared by every instance and written only in the static block, so all instances report the
     * same columns and types.
     */
    private static HashMap columnTypes = new HashMap();

    @Override
    public final String[] getColumnNames() {
        // Key order follows HashMap iteration, not the order of the puts below, so callers must
        // match columns by name rather than by position.
        return (String[]) columnTypes.keySet().toArray(new String[columnTypes.size()]);
    }

    @Override
    public final ColumnType getColumnType(String columnName) {
        // A name that is not in the map gets UNKNOWN rather than null.
        return columnTypes.containsKey(columnName) ? (ColumnType) columnTypes.get(columnName) : ColumnType.UNKNOWN;
    }

    @Override
    public final ProviderQuery getQuery(Uri uri) {
        // The selection keeps only rows whose is_alarm flag is 1, so a sound stored with
        // is_alarm=0 is left out.
        return new ProviderQuery(uri, getColumnNames(), "is_alarm=1");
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
