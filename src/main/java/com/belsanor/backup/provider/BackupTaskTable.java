/*
 * Defines the backup_tasks table, which holds each backup task's schedule, transport settings and
 * progress, plus helpers that work on it through SQL or a ContentResolver. getSchemaSql and
 * buildTriggerSql build '//'-separated statements that create or upgrade the table and install a
 * delete trigger. upgradeTransportInfo rewrites old-format transport data inside a database
 * upgrade. At run time, refreshStartTimes writes each task's next start_time, findNextScheduled
 * reads the earliest nonzero one, and hasRunningTasks counts tasks by progress status; a
 * start_time of 0 means the task is not scheduled.
 */
package com.belsanor.backup.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.util.AlarmScheduler;

import java.io.IOException;
import java.util.Calendar;

/**
 * Table containing backup tasks.
 */
public final class BackupTaskTable {
    /**
     * Uri on the entry authority; the task, entity type and package Uris below are built by
     * appending segments to it.
     */
    public static final Uri contentUri = Uri.parse("content://com.belsanor.backup.entry/backup_tasks");

    /**
     * Projection used by every query here, so cursor column positions follow this order, which
     * puts backup_counter last even though the CREATE statement places it after start_time.
     */
    public static final String[] columns = new String[] {
        "_id", "is_enabled", "is_stopped", "display_name", "password", 
        "is_compress", "alarm_hour", "alarm_minutes",
        "alarm_daysofweek", "start_time",
        "transport_type", "transport_icon", "transport_display_name", "transport_description",
        "transport_is_remote", "transport_config_index", "transport_config",
    	"progress_status", "progress_status_message", "progress_length",
    	"progress_done", "progress_entity_type", "progress_path", "backup_counter"
    };
    
    /** Build {@link String} SQL used when creating this table. */
    static String getSchemaSql(int lastUpgrade) {
        String result = null;
        
        // Version 0 means a fresh database, so the table is dropped and rebuilt. Versions below 17
        // only gain backup_counter, and from 17 up null is returned, meaning no change. Example:
        // lastUpgrade 12 yields the ALTER statement plus the trigger SQL.
        if (lastUpgrade == 0) {
            final StringBuilder builder = new StringBuilder();
            builder.append("DROP TABLE IF EXISTS ").append("backup_tasks");
            // '//' separates statements in the returned string, the same separator
            // PurchaseDbHelper.execStatements splits on; ';' could not serve, because the trigger
            // body itself contains semicolons.
            builder.append("//");
            
            builder.append("CREATE TABLE ").append("backup_tasks").append(" (");
            builder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            builder.append("is_enabled").append(" INTEGER NOT NULL DEFAULT 0,");
            builder.append("is_stopped").append(" INTEGER NOT NULL DEFAULT 0,");
            builder.append("display_name").append(" TEXT,");
            builder.append("password").append(" TEXT,");
            builder.append("is_compress").append(" INTEGER NOT NULL DEFAULT 0,");            
            builder.append("alarm_hour").append(" INTEGER NOT NULL DEFAULT 0,");
            builder.append("alarm_minutes").append(" INTEGER NOT NULL DEFAULT 0,");
            builder.append("alarm_daysofweek").append(" INTEGER NOT NULL DEFAULT 0,");
            builder.append("start_time").append(" INTEGER NOT NULL DEFAULT 0,");
            builder.append("backup_counter").append(" INTEGER NOT NULL DEFAULT 0,");
            builder.append("transport_type").append(" TEXT,");
            builder.append("transport_icon").append(" INTEGER NOT NULL DEFAULT 0,");
            builder.append("transport_display_name").append(" TEXT,");
            builder.append("transport_description").append(" TEXT,");
            builder.append("transport_is_remote").append(" INTEGER NOT NULL DEFAULT 0,");
            builder.append("transport_config_index").append(" INTEGER NOT NULL DEFAULT 0,");
            builder.append("transport_config").append(" BLOB,");
            builder.append("progress_status").append(" INTEGER NOT NULL DEFAULT 0,");
            builder.append("progress_status_message").append(" TEXT,");
            builder.append("progress_length").append(" INTEGER NOT NULL DEFAULT 0,");
            builder.append("progress_done").append(" INTEGER NOT NULL DEFAULT 0,");
            builder.append("progress_entity_type").append(" TEXT,");
            builder.append("progress_path").append(" TEXT");
            builder.append(")");

            builder.append("//").append(buildTriggerSql());
            result = builder.toString();
        } else if (lastUpgrade < 17) {
            // BackupTask.backupCounter added in Database version 17
            final StringBuilder builder = new StringBuilder();
            builder.append("ALTER TABLE ").append("backup_tasks");
            builder.append(" ADD ").append("backup_counter");
            // The DEFAULT 0 is required because SQLite will not add a NOT NULL column without a
            // default to a table that may already hold rows.
            builder.append(" INTEGER NOT NULL DEFAULT 0;");
            // The trigger is rebuilt on the upgrade path too, and its DROP TRIGGER IF EXISTS keeps
            // creation from failing when the trigger already exists.
            builder.append("//").append(buildTriggerSql());
            result = builder.toString();
        }
        
        return result;
    }

    private static String buildTriggerSql() {
        final StringBuilder builder = new StringBuilder();
        builder.append("DROP TRIGGER IF EXISTS ").append("backup_tasks").append("_delete;");
        builder.append("//");
        // After a task row is deleted, the trigger removes the entity_type and aplication_package
        // rows whose task_id equals the deleted _id, so those child rows go away with their task.
        builder.append("CREATE TRIGGER ").append("backup_tasks").append("_delete AFTER DELETE ");
        builder.append(" ON ").append("backup_tasks").append(" FOR EACH ROW BEGIN");
        builder.append(" DELETE FROM ").append("entity_type");
        builder.append(" WHERE ").append("task_id").append(" = OLD.")
                .append("_id").append(";");
        builder.append(" DELETE FROM ").append("aplication_package");
        builder.append(" WHERE ").append("task_id").append(" = OLD.")
                .append("_id").append(";");
        builder.append("END");
        return builder.toString();
    }
    
    /**
     * Runs as one transaction: an SQLException is only logged and leaves the transaction unmarked,
     * so every row rewritten before it is rolled back.
     */
    static void upgradeTransportInfo(SQLiteDatabase db) {
        Log.i("com.belsanor.backup", "Clear older format of BackupTask.TransportInfo from database");
  
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query("backup_tasks", BackupTaskTable.columns, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BackupTask task = new BackupTask(cursor);
                    // Check if TransportInfo is in an older format
                    try {
                        // A null config, or any exception while reading it, marks the row as old
                        // format and sends it to the catch block below.
                        if (task.transportInfo.getConfig() == null) {
                            throw new Exception();
                        }
                    } catch (Exception e) {
                        // Make TransportInfo compatible with newer format
                        AbstractConfig config = task.getTransportType().createConfig();
                        // The old description becomes the new config's directory and the old
                        // display name becomes its name.
                        config.setDirectory(task.transportInfo.description);
                        config.setName(task.transportInfo.displayName);
                        try {
                            // If serialize fails, the IOException is ignored and the row is still
                            // written back with its previous configBytes.
                            task.transportInfo.configBytes = config.serialize();
                        } catch (IOException ignored) {
                            // do nothing
                        }
                        
                        final String[] args = new String[] { String.valueOf(task.id) };
                        db.update("backup_tasks", task.toValues(), "_id = ?", args);
                    }
                }
            }
            db.setTransactionSuccessful();
            
        // Upgrade problems are only logged
        } catch (SQLException e) {
            Log.w("com.belsanor.backup", "Problem while upgrading BackupTask.TransportInfo", e);
            
        } finally {
            // The transaction ends before the cursor closes; a runtime exception thrown while
            // converting a row also passes through here and rolls everything back.
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    public static Uri getEntityTypesUri(long taskId) {
        return ContentUris.appendId(contentUri.buildUpon(), taskId).appendPath("entity_type").build();
    }

    public static Uri getEntityTypeUri(long taskId, String type) {
        return getEntityTypesUri(taskId).buildUpon().appendPath(type).build();
    }

    public static Uri getPackagesUri(long taskId) {
        return ContentUris.appendId(contentUri.buildUpon(), taskId).appendPath("aplication_package").build();
    }

    public static void refreshStartTimes(ContentResolver resolver) {
        final Cursor cursor = resolver.query(contentUri, columns, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
              // One ContentValues is reused and cleared per row, so each update sets only
              // start_time.
              final ContentValues values = new ContentValues();

              do {
                  final BackupTask backup = new BackupTask(cursor);
                  // Tasks with no weekday set get 0, which findNextScheduled skips; the others get
                  // their next run from AlarmScheduler in epoch milliseconds.
                  if (backup.daysOfWeek.isAnyDaySet()) {
                      final Calendar c = AlarmScheduler.calculateNextRun(backup.alarmHour, backup.alarmMinutes, backup.daysOfWeek);
                      backup.startTime = c.getTimeInMillis();
                  } else {
                      backup.startTime = 0;
                  }

                  values.clear();
                  values.put("start_time", backup.startTime);
                  // Each task is updated through its own Uri, one update per row, while the cursor
                  // is still open.
                  resolver.update(backup.getUri(), values, null, null);
              } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    /**
     * Find any backup tasks scheduled to be run at the next run time. This can
     * be {@code null} when nothing is scheduled.
     */
    public static BackupTask findNextScheduled(ContentResolver resolver) {
        BackupTask next = null;

        // Rows with start_time 0 are excluded and the rest are sorted ascending, so the first row
        // is the earliest scheduled task; tasks with equal times come back in no set order.
        final Cursor cursor = resolver.query(contentUri, columns,
                "start_time" + "<> 0", null, "start_time");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                next = new BackupTask(cursor);
            }
            cursor.close();
        }

        return next;
    }

    /**
     * Check whether any backup task has progress status 200 or 201.
     */
    public static boolean hasRunningTasks(ContentResolver resolver) {
        // COUNT(*) always yields exactly one row, so moveToFirst followed by getLong(0) reads the
        // number of tasks whose progress_status is 200 or 201.
        final String[] projection = new String[] { "COUNT(*)" };
        final String selection = "progress_status" + " IN ("
                + 200 + "," + 201 + ")";

        final Cursor cursor = resolver.query(contentUri, projection, selection, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0) > 0;
        } finally {
            cursor.close();
        }
    }
    
}
