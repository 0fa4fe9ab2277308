package com.belsanor.backup.provider;

import android.content.UriMatcher;
import android.net.Uri;

import com.belsanor.backup.util.SelectionBuilder;

/**
 * Helper for matching {@link Uri} against the data provider's paths.
 */
final class EntityUriMatcher {
    private static final UriMatcher uriMatcher;

    private final Uri uri;
    final int uriType;
    static {
        // 101: entity types of a task, 102: application packages, 103: transport types
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "#" matches the numeric task id in segment 1 and "*" matches the entity type in segment
        // 2, for example entities/5/<type>.
        uriMatcher.addURI("com.belsanor.backup.data", "entities/#/*", 101);
        uriMatcher.addURI("com.belsanor.backup.data", "aplication_package", 102);
        uriMatcher.addURI("com.belsanor.backup.data", "transport_types", 103);
    }

    /**
     * Create matcher for the given {@link Uri}.
     */
    EntityUriMatcher(Uri uri) {
        this.uri = uri;
        // Any other URI gives NO_MATCH. getTableName then throws, and getColumns returns null.
        uriType = uriMatcher.match(uri);
    }

    /**
     * Return the columns queried for the matched {@link Uri}.
     */
    final String[] getColumns() {
        switch (uriType) {
            case 101:
                return EntityTypeTable.PROJECTION;
            case 102:
                return PackageTable.columns;
            case 103:
                return PackageTable.columns;
        }
        return null;
    }

    /**
     * Chooses table name for the matched {@link Uri}.
     */
    final String getTableName() {
        switch (uriType) {
            case 101:
                return "entity_type";
            case 102:
                return "aplication_package";
            case 103:
                return "aplication_package";
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    /**
     * Build {@link SelectionBuilder} snapshot for the requested {@link Uri}.
     * This is usually used when building ContentProvider operations.
     */
    final SelectionBuilder buildSelection() {
        final SelectionBuilder selectionBuilder = new SelectionBuilder();

        switch (uriType) {
            case 101:
                selectionBuilder.whereEqualsLong("task_id", "=", Long.parseLong(uri.getPathSegments().get(1)));
                break;
        }
        return selectionBuilder;
    }

    /**
     * Extract the third path segment (index 2) of an entities request.
     */
    public final String getEntityType() {
        // Only meaningful for match 101, where segment 2 holds the type name.
        return uri.getPathSegments().get(2);
    }
}
