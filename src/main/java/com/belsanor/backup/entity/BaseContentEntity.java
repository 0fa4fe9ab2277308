package com.belsanor.backup.entity;

import android.net.Uri;

import com.belsanor.backup.db.ColumnSchema;
import com.belsanor.backup.db.ColumnType;
import com.belsanor.backup.db.ProviderQuery;

import java.util.HashMap;
import java.util.Set;

/**
 * Base column schema for content provider tables.
 */
abstract class BaseContentEntity implements ColumnSchema {
	/**
	 * Falls back to UNKNOWN for a key that is absent from the map.
	 */
	public static ColumnType toFieldType(HashMap countryFields, String key) {
		ColumnType rv = ColumnType.UNKNOWN;
		if (countryFields.containsKey(key)) {
			rv = (ColumnType)countryFields.get(key);
		}

		return rv;
	}

	public abstract ProviderQuery getQuery(Uri contentUri);

	public String[] getProjection(HashMap countryFields) {
		// keySet is a live view, so removing _id also removes it from countryFields. The array is
		// sized after that removal. For example, {_id, title, data} with isKeepIds false yields
		// title and data in map order.
		final Set keys = countryFields.keySet();
		// Drop _id unless it is to be kept (this also removes it from the map)
		if (!isKeepIds() && keys.contains("_id")) {
			keys.remove("_id");
		}

		final String[] rv = new String[countryFields.size()];

		keys.toArray(rv);

		return rv;
	}

	@Override
	public boolean isClearTable() {
		return true;
	}

	@Override
	public boolean isInsertRows() {
		return true;
	}

	/** Gets whether the {@code _id} column is kept in the projection built by
	 * {@link #getProjection(HashMap)}.
	 * 
	 * @return {@code true} to keep it, {@code false} to drop it. Default
	 * return value is {@code true}.
	 */
	@Override
	public boolean isKeepIds() {
		return true;
	}
}
