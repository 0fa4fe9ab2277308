/*
 * Describes the entity_type table: its columns, its content URI, the SQL that creates or migrates
 * it, and a reader that turns a cursor into EntityType objects. buildSql returns statements joined
 * by "//", which BackupDatabaseHelper.executeStatements splits and runs.
 */
package com.belsanor.backup.provider;

import android.database.Cursor;
import android.net.Uri;

import com.belsanor.backup.model.EntityType;

import java.util.ArrayList;

public final class EntityTypeTable {
    /**
     * Lists the columns in the same order as the CREATE TABLE statement in buildSql.
     */
    public static final String[] PROJECTION = {
        "_id",
        "task_id",
        "type",
        "length",
        "is_enabled",
        "status",
        "progress",
    };

    public static final Uri CONTENT_URI = Uri.parse("content://com.belsanor.backup.entry/entity_type");

    static String buildSql(int oldVersion) {
        final StringBuilder sb = new StringBuilder();
        // Version 0 gets three statements: drop, create and an index. Any other old version only
        // renames type values, so a row with type AUDIO or PLAYLISTS becomes AUDIO_MUSIC. Rows
        // already renamed no longer match, so repeating this on later upgrades changes nothing.
        if (oldVersion == 0) {
            sb.append("DROP TABLE IF EXISTS ").append("entity_type");
            sb.append("//");
            sb.append("CREATE TABLE ").append("entity_type").append(" (");
            sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append("task_id").append(" INTEGER,");
            sb.append("type").append(" TEXT,");
            sb.append("length").append(" INTEGER NOT NULL DEFAULT 0,");
            sb.append("is_enabled").append(" INTEGER NOT NULL DEFAULT 1,");
            sb.append("status").append(" INTEGER NOT NULL DEFAULT 0,");
            sb.append("progress").append(" INTEGER NOT NULL DEFAULT 0");
            sb.append(")");
            sb.append("//");
            // Produces the index entity_type_task_id, which serves the per-task lookups that
            // EntryUri builds on task_id.
            sb.append("CREATE INDEX ").append("entity_type").append("_").append("task_id");
            sb.append(" ON ").append("entity_type").append(" (").append("task_id").append(")");
        } else {
            sb.append("UPDATE ").append("entity_type");
            sb.append(" SET ").append("type").append(" = ").append('"').append("AUDIO_MUSIC").append('"');
            sb.append(" WHERE ");
            sb.append("(").append("type").append(" = ").append('"').append("AUDIO").append('"').append(")");
            sb.append(" OR ");
            sb.append("(").append("type").append(" = ").append('"').append("PLAYLISTS").append('"').append(")");
        }
        return sb.toString();
    }

    /**
     * The cursor is always closed, even if building an EntityType throws. A null cursor yields an
     * empty array.
     */
    public static EntityType[] readAll(Cursor cursor) {
        try {
            if (cursor != null) {
                ArrayList<EntityType> entityTypes = new ArrayList<EntityType>();
                // Rewinds to before the first row so that every row is read even if the caller
                // already moved the cursor.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    EntityType entityType = new EntityType(cursor);
                    entityTypes.add(entityType);
                }
                return entityTypes.toArray(new EntityType[entityTypes.size()]);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new EntityType[0];
    }
}
