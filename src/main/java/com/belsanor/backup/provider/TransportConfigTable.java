/*
 * Defines the transport_config table, its URIs and schema SQL, and a migration that rewrites
 * stored configs that can no longer be read. clearOldFormat walks every row in one transaction. It
 * replaces each unreadable config with a fresh one for the row's transport type, keeping only the
 * display name and setting an empty directory.
 */
package com.belsanor.backup.provider;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.model.ConfigEntity;

import java.io.IOException;

public final class TransportConfigTable {
    /**
     * Literal path segment shared by EntryUri's matcher patterns and buildTransportTypeUri.
     */
    public static final String TRANSPORT_TYPE = "transport_types";
    public static final String TRANSPORT_CONFIG = "transport_config";
    
    public static final String[] PROJECTION = {
        "_id",
        "type",
        "display_name",
        "description",
        "config",
    };
    
    public static final Uri CONTENT_URI = Uri.parse("content://com.belsanor.backup.entry/" + TRANSPORT_CONFIG);

    static String buildSql(int oldVersion) {
        // Below version 17 the table is dropped and recreated, losing existing rows; for example,
        // an upgrade from 16 recreates it and one from 18 returns null, which executeStatements
        // skips.
        if (oldVersion < 17) {
            final StringBuilder sb = new StringBuilder();
            sb.append("DROP TABLE IF EXISTS ").append(TRANSPORT_CONFIG);
            sb.append("//");
            sb.append("CREATE TABLE ").append(TRANSPORT_CONFIG).append(" (");
            sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append("type").append(" TEXT,");
            sb.append("display_name").append(" TEXT,");
            sb.append("description").append(" TEXT,");
            sb.append("config").append(" BLOB");
            sb.append(")");
            return sb.toString();
        }
        return null;
    }
    
    static void clearOldFormat(SQLiteDatabase db) {
        Log.i("com.belsanor.backup", "Clear older format of TransportConfig from database");
        // All row updates commit together. On SQLException, setTransactionSuccessful is never
        // reached, so endTransaction rolls every update back.
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query(TRANSPORT_CONFIG, PROJECTION, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ConfigEntity config = new ConfigEntity(cursor);
                    try {
                        // Test reading of old format
                        if (config.getConfig() == null) {
                            throw new Exception();
                        }
                    } catch (Exception e) {
                        // An unknown type name makes TransportType.valueOf throw
                        // IllegalArgumentException, which is not caught here, so it leaves the
                        // method after the finally block rolls back.
                        AbstractConfig abstractConfig = TransportType.valueOf(config.type).createConfig();
                        abstractConfig.setDirectory("");
                        abstractConfig.setName(config.displayName);
                        try {
                            config.configBytes = abstractConfig.serialize();
                        } catch (IOException e1) {
                        }
                        // The row is matched by its id passed as a string argument, and the whole
                        // entity, including the new bytes, is written back.
                        db.update(TRANSPORT_CONFIG, config.toContentValues(), "_id = ?", new String[] { config.id + "" });
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.w("com.belsanor.backup", "Problem while upgrading TransportConfig", e);
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Uri buildTransportTypeUri(String name) {
        return CONTENT_URI.buildUpon().appendPath(TRANSPORT_TYPE).appendPath(name).build();
    }
}
