/*
 * Describes the five columns read for playlist rows: ID, data path, playlist name, and added and
 * modified dates. Type lookup and projection go through the BaseContentEntity helpers toFieldType
 * and getProjection, applied to the static map.
 */
package com.belsanor.backup.entity;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.belsanor.backup.db.ColumnType;
import com.belsanor.backup.db.ProviderQuery;

import java.util.HashMap;

/**
 * Column mapping for playlist rows.
 */
final class PlaylistSource extends BaseContentEntity {

	/**
	 * Maps each column name to its stored type. Type lookup, column names and the query projection
	 * all derive from this map, so a column added here is queried too.
	 */
	private static HashMap columnTypes = new HashMap();

	static {
		columnTypes.put(BaseColumns._ID, ColumnType.LONG);
		columnTypes.put(MediaStore.Audio.Media.DATA, ColumnType.STRING);
		columnTypes.put(MediaStore.Audio.PlaylistsColumns.NAME, ColumnType.STRING);
		columnTypes.put(MediaStore.Audio.Media.DATE_ADDED, ColumnType.LONG);
		columnTypes.put(MediaStore.MediaColumns.DATE_MODIFIED, ColumnType.LONG);
	}

	@Override
	public final ColumnType getColumnType(String fieldName) {
		return toFieldType(columnTypes, fieldName);
	}

	@Override
	public final String[] getColumnNames() {
		return getProjection(columnTypes);
	}

	@Override
	public final ProviderQuery getQuery(Uri srcUri) {
		// A null selection means every playlist row under srcUri is returned, with no filtering.
		return new ProviderQuery(srcUri, getProjection(columnTypes), null);
	}

}
