/*
 * Defines the media columns to back up and queries only rows with is_notification=1. A static map
 * from column name to ColumnType drives everything: getColumnType looks a name up in it,
 * getColumnNames turns its keys into the projection, and getQuery pairs that projection with the
 * selection.
 */
package com.belsanor.backup.entity;

import android.net.Uri;

import com.belsanor.backup.db.ColumnType;
import com.belsanor.backup.db.ProviderQuery;

import java.util.HashMap;

/**
 * Column set for media rows. The query keeps only rows flagged as notification sounds.
 */
final class NotificationMediaSource extends BaseContentEntity {
	/**
	 * Filled once in the static block and only read afterwards, so every instance shares the same
	 * column set.
	 */
	private static HashMap columnTypes = new HashMap();

	static {
		columnTypes.put("_id", ColumnType.LONG);
		// _data is the only column typed EXTFILE; the other text columns are STRING.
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

	@Override
	public final ColumnType getColumnType(String column) {
		HashMap types = columnTypes;
		// Columns missing from the map report UNKNOWN.
		ColumnType type = ColumnType.UNKNOWN;
		if (types.containsKey(column))
			type = (ColumnType) types.get(column);
		return type;
	}

	@Override
	public final String[] getColumnNames() {
		// The projection follows HashMap iteration order, which is unspecified.
		HashMap types = columnTypes;
		return (String[]) types
				.keySet()
				.toArray(new String[types.size()]);
	}

	@Override
	public final ProviderQuery getQuery(Uri uri) {
		// The projection comes from getColumnNames, so the query asks for exactly the mapped
		// columns; the selection is a literal and takes no arguments.
		return new ProviderQuery(uri, getColumnNames(),
				"is_notification=1");
	}
}
