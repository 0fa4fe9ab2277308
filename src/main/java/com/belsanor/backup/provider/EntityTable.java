package com.belsanor.backup.provider;

import android.net.Uri;

/**
 * Columns and {@link Uri} of the entities listing.
 */
public final class EntityTable {
    /**
     * DataProvider fills each entity row in this column order.
     */
    public static final String[] columns = new String[] {
        "_id", "name", "type", "enabled", "selected"
    };

    public static final Uri contentUri = Uri.parse("content://com.belsanor.backup.data/entities");
}
