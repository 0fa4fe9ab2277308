/*
 * Describes a two-column source: an ID stored as LONG and a name stored as STRING. The static map
 * drives type lookup, the column list and an unfiltered query projection through the
 * BaseContentEntity helpers.
 */
package com.belsanor.backup.entity;

import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

import com.belsanor.backup.db.ColumnType;
import com.belsanor.backup.db.ProviderQuery;

import java.util.HashMap;

final class GenreSource extends BaseContentEntity {
	static private HashMap<String, ColumnType> columns = new HashMap<String, ColumnType>();

	static {
		columns.put(RawContacts._ID, ColumnType.LONG);
		columns.put("name", ColumnType.STRING);
	}

	@Override
	public ColumnType getColumnType(final String name) {
		return toFieldType(GenreSource.columns, name);
	}

	@Override
	public String[] getColumnNames() {
		return getProjection(GenreSource.columns);
	}

	@Override
	public ProviderQuery getQuery(final Uri uri) {
		// A null selection means every row under uri is returned.
		return new ProviderQuery(uri, getProjection(GenreSource.columns), null);
	}
}
