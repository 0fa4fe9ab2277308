/*
 * Declares the columns of a playlist member row and the column type each is read as. One static
 * map, shared by every instance, backs the column type lookup, the column name list and the query
 * projection, so adding a column there changes all three.
 */
package com.belsanor.backup.entity;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.belsanor.backup.db.ColumnType;
import com.belsanor.backup.db.ProviderQuery;

import java.util.HashMap;

final class PlaylistMemberMapping extends BaseContentEntity {

	private static HashMap columnTypes = new HashMap();

	static {
		columnTypes.put(BaseColumns._ID, ColumnType.LONG);
		columnTypes.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ColumnType.LONG);
		columnTypes.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, ColumnType.LONG);
		columnTypes.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, ColumnType.INT);
		columnTypes.put(MediaStore.Audio.PlaylistsColumns.DATA, ColumnType.STRING);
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
		return new ProviderQuery(srcUri, getProjection(columnTypes), null);
	}

}
