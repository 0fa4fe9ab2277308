/*
 * Describes provider rows by their "_id" column alone, typed as a long; the column lookup, the
 * column names and the query projection are all built from the one-entry static map.
 */
package com.belsanor.backup.entity;

import android.net.Uri;

import com.belsanor.backup.db.ColumnType;
import com.belsanor.backup.db.ProviderQuery;

import java.util.HashMap;

final class IdEntity extends BaseContentEntity {
    private static HashMap columnTypes = new HashMap();

    static {
        columnTypes.put("_id", ColumnType.LONG);
    }

    @Override
    public final ColumnType getColumnType(String column) {
        return toFieldType(columnTypes, column);
    }

    @Override
    public final String[] getColumnNames() {
        return getProjection(columnTypes);
    }

    @Override
    public final ProviderQuery getQuery(Uri uri) {
        return new ProviderQuery(uri, getProjection(columnTypes), null);
    }
}
