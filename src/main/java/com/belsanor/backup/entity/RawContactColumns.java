package com.belsanor.backup.entity;

import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

import com.belsanor.backup.db.ColumnType;
import com.belsanor.backup.db.ProviderQuery;

import java.util.HashMap;

final class RawContactColumns extends BaseContentEntity {
	static private HashMap<String, ColumnType> columns = new HashMap<String, ColumnType>();

	static {
		columns.put(RawContacts._ID, ColumnType.LONG);
		columns.put("name", ColumnType.STRING);
	}

	@Override
	public ColumnType getColumnType(final String name) {
		return toFieldType(RawContactColumns.columns, name);
	}

	@Override
	public String[] getColumnNames() {
		return getProjection(RawContactColumns.columns);
	}

	@Override
	public ProviderQuery getQuery(final Uri uri) {
		return new ProviderQuery(uri, getProjection(RawContactColumns.columns), null);
	}
}
