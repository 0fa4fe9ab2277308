/*
 * Matches content URIs of the backup entry authority to a code once, in the constructor, then
 * derives from that code the MIME type, the table, the row selection and the change notifications
 * to send. Codes are grouped by hundreds per table: 1xx for backup_tasks and its child paths, 2xx
 * for entity_type, 3xx for aplication_package, and 4xx for transport_config. For an unmatched URI,
 * getType and getTable throw IllegalArgumentException, buildSelection returns a SelectionBuilder
 * with nothing added, and notifyChange notifies only the URI passed in.
 */
package com.belsanor.backup.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.belsanor.backup.util.SelectionBuilder;

final class EntryUri  {
    
    static final int BACKUP_TASK_ALL                    =  101;
    static final int BACKUP_TASK_ITEM                   =  102;
    static final int BACKUP_TASK_ENTITY_TYPE_ALL        =  103;
    static final int BACKUP_TASK_ENTITY_TYPE_ITEM       =  104;
    static final int BACKUP_TASK_PACKAGE_ALL            =  105;
    static final int BACKUP_TASK_TRANSPORT_TYPE         =  106;
    static final int ENTITY_TYPE_ALL                    =  201;
    static final int ENTITY_TYPE_ITEM                   =  202;
    static final int APPLICATION_PACKAGE_ALL            =  301;
    static final int APPLICATION_PACKAGE_ITEM           =  302;
    static final int TRANSPORT_CONFIG_ALL               =  401;
    static final int TRANSPORT_CONFIG_TRANSPORT_TYPE    =  402;
    static final int TRANSPORT_CONFIG_ITEM              =  403;

    /**
     * Unknown paths match as UriMatcher.NO_MATCH (-1), which falls into the default branches
     * below.
     */
    private final static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI("com.belsanor.backup.entry", "backup_tasks", BACKUP_TASK_ALL);
        URI_MATCHER.addURI("com.belsanor.backup.entry", "backup_tasks/#", BACKUP_TASK_ITEM);
        // "#" matches one numeric segment and "*" matches any text, so
        // backup_tasks/5/entity_type/AUDIO_MUSIC gives BACKUP_TASK_ENTITY_TYPE_ITEM.
        URI_MATCHER.addURI("com.belsanor.backup.entry", "backup_tasks/#/" + "entity_type", BACKUP_TASK_ENTITY_TYPE_ALL);
        URI_MATCHER.addURI("com.belsanor.backup.entry", "backup_tasks/#/" + "entity_type" + "/*", BACKUP_TASK_ENTITY_TYPE_ITEM);
        URI_MATCHER.addURI("com.belsanor.backup.entry", "backup_tasks/#/" + "aplication_package", BACKUP_TASK_PACKAGE_ALL);
        // The literal "transport_types" segment is not numeric, so it never collides with
        // backup_tasks/#.
        URI_MATCHER.addURI("com.belsanor.backup.entry", "backup_tasks/" + TransportConfigTable.TRANSPORT_TYPE + "/*", BACKUP_TASK_TRANSPORT_TYPE);
        URI_MATCHER.addURI("com.belsanor.backup.entry", "entity_type", ENTITY_TYPE_ALL);
        URI_MATCHER.addURI("com.belsanor.backup.entry", "entity_type" + "/#", ENTITY_TYPE_ITEM);
        URI_MATCHER.addURI("com.belsanor.backup.entry", "aplication_package", APPLICATION_PACKAGE_ALL);
        URI_MATCHER.addURI("com.belsanor.backup.entry", "aplication_package" + "/#", APPLICATION_PACKAGE_ITEM);
        URI_MATCHER.addURI("com.belsanor.backup.entry", TransportConfigTable.TRANSPORT_CONFIG, TRANSPORT_CONFIG_ALL);
        URI_MATCHER.addURI("com.belsanor.backup.entry", TransportConfigTable.TRANSPORT_CONFIG + "/#", TRANSPORT_CONFIG_ITEM);
        // Matches the URIs that TransportConfigTable.buildTransportTypeUri builds.
        URI_MATCHER.addURI("com.belsanor.backup.entry", TransportConfigTable.TRANSPORT_CONFIG + "/" + TransportConfigTable.TRANSPORT_TYPE + "/*", TRANSPORT_CONFIG_TRANSPORT_TYPE);
    }

    private final Uri uri;
    private final int matchCode;

    EntryUri(Uri uri) {
        this.uri = uri;
        // The code is computed once, so each instance stays tied to the URI it was built with.
        matchCode = URI_MATCHER.match(uri);
    }

    /**
     * Paths filtered by something other than _id, such as per-task entity types or a transport
     * type, report dir types even when the path ends in a value.
     */
    final String getType() {
        switch (matchCode) {
            case BACKUP_TASK_ALL:
            case BACKUP_TASK_TRANSPORT_TYPE:
                return "vnd.android.cursor.dir/vnd.com.belsanor.backup.entry.backup_tasks";
            case BACKUP_TASK_ITEM:
                return "vnd.android.cursor.item/vnd.com.belsanor.backup.entry.backup_tasks";
            case BACKUP_TASK_ENTITY_TYPE_ALL:
            case BACKUP_TASK_ENTITY_TYPE_ITEM:
            case ENTITY_TYPE_ALL:
                return "vnd.android.cursor.dir/vnd.com.belsanor.backup.entry.entity_type";
            case ENTITY_TYPE_ITEM:
                return "vnd.android.cursor.item/vnd.com.belsanor.backup.entry.entity_type";
            case BACKUP_TASK_PACKAGE_ALL:
            case APPLICATION_PACKAGE_ALL:
                return "vnd.android.cursor.dir/vnd.com.belsanor.backup.entry.aplication_package";
            case APPLICATION_PACKAGE_ITEM:
                return "vnd.android.cursor.item/vnd.com.belsanor.backup.entry.aplication_package";
            case TRANSPORT_CONFIG_ALL:
            case TRANSPORT_CONFIG_TRANSPORT_TYPE:
                return "vnd.android.cursor.dir/vnd.com.belsanor.backup.entry.transport_config";
            case TRANSPORT_CONFIG_ITEM:
                return "vnd.android.cursor.item/vnd.com.belsanor.backup.entry.transport_config";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }
    
    /**
     * Child paths resolve to the child table: backup_tasks/5/entity_type reads entity_type, not
     * backup_tasks.
     */
    final String getTable() {
        switch (matchCode) {
            case BACKUP_TASK_ALL:
            case BACKUP_TASK_ITEM:
            case BACKUP_TASK_TRANSPORT_TYPE:
                return "backup_tasks";
            case BACKUP_TASK_ENTITY_TYPE_ALL:
            case BACKUP_TASK_ENTITY_TYPE_ITEM:
            case ENTITY_TYPE_ALL:
            case ENTITY_TYPE_ITEM:
                return "entity_type";
            case BACKUP_TASK_PACKAGE_ALL:
            case APPLICATION_PACKAGE_ALL:
            case APPLICATION_PACKAGE_ITEM:
                return "aplication_package";
            case TRANSPORT_CONFIG_ALL:
            case TRANSPORT_CONFIG_ITEM:
            case TRANSPORT_CONFIG_TRANSPORT_TYPE:
                return TransportConfigTable.TRANSPORT_CONFIG;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    final SelectionBuilder buildSelection() {
        final SelectionBuilder selection = new SelectionBuilder();
        switch (matchCode) {
            case BACKUP_TASK_ITEM: {
                // ContentUris.parseId reads the last path segment, for example 7 from
                // backup_tasks/7.
                selection.whereEqualsLong("_id", "=", ContentUris.parseId(uri));
                break;
            }

            case BACKUP_TASK_ENTITY_TYPE_ALL:
            case BACKUP_TASK_PACKAGE_ALL: {
                // For backup_tasks/5/entity_type the segments are [backup_tasks, 5, entity_type],
                // so index 1 is task id 5. "#" ensures digits, but a number too large for a long
                // makes parseLong throw NumberFormatException.
                long parentId = Long.parseLong(uri.getPathSegments().get(1));
                selection.whereEqualsLong("task_id", "=", parentId);
                break;
            }

            case BACKUP_TASK_ENTITY_TYPE_ITEM: {
                long parentId = Long.parseLong(uri.getPathSegments().get(1));
                // Index 3 is the type text, for example AUDIO_MUSIC in
                // backup_tasks/5/entity_type/AUDIO_MUSIC.
                String type = uri.getPathSegments().get(3);
                selection.whereEqualsLong("task_id", "=", parentId);
                selection.whereEquals("type", "=", type);
                break;
            }

            case APPLICATION_PACKAGE_ITEM: {
                selection.whereEqualsLong("_id", "=", ContentUris.parseId(uri));
                break;
            }

            case ENTITY_TYPE_ITEM: {
                selection.whereEqualsLong("_id", "=", ContentUris.parseId(uri));
                break;
            }

            case BACKUP_TASK_TRANSPORT_TYPE: {
                // For backup_tasks/transport_types/X, index 2 is X, compared with the
                // transport_type column of backup_tasks.
                String transportType = uri.getPathSegments().get(2);
                selection.whereEquals("transport_type", "=", transportType);
                break;
            }

            case TRANSPORT_CONFIG_TRANSPORT_TYPE: {
                // For transport_config/transport_types/X, index 2 is X, compared with the type
                // column of transport_config.
                String transportType = uri.getPathSegments().get(2);
                selection.whereEquals("type", "=", transportType);
                break;
            }

            case TRANSPORT_CONFIG_ITEM: {
                selection.whereEqualsLong("_id", "=", ContentUris.parseId(uri));
                break;
            }
        }
        return selection;
    }

    /**
     * For single-row codes, the table's collection URI is notified first so observers of the whole
     * table also see the change. The contentUri argument, not this instance's URI, is always
     * notified last.
     */
    final void notifyChange(Context context, Uri contentUri) {
        final ContentResolver resolver = context.getContentResolver();
        
        switch (matchCode) {
            case ENTITY_TYPE_ITEM:
                resolver.notifyChange(EntityTypeTable.CONTENT_URI, null);
                break;

            case BACKUP_TASK_ITEM:
                resolver.notifyChange(BackupTaskTable.contentUri, null);
                break;

            case APPLICATION_PACKAGE_ITEM:
                resolver.notifyChange(PackageTable.contentUri, null);
                break;

            case TRANSPORT_CONFIG_ITEM:
                resolver.notifyChange(TransportConfigTable.CONTENT_URI, null);
                break;
        }
        resolver.notifyChange(contentUri, null);
    }
}
