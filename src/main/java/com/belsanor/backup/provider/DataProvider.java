/*
 * Serves read-only listings that are computed on each query rather than read from one table. For
 * an entities Uri, it reads the entity types a task has stored and builds a MatrixCursor with one
 * row per EntityType, showing whether the transport named in the Uri accepts that type and whether
 * it is selected. For the transport types Uri, it builds one row per TransportType with its
 * enabled state and its counts of backup tasks and saved configs. EntityUriMatcher picks the case
 * and supplies the task_id filter.
 */
package com.belsanor.backup.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.belsanor.backup.entity.BackupHandler;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.model.ConfigEntity;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.util.BackupSettings;
import com.belsanor.backup.util.SelectionBuilder;

import java.util.ArrayList;

/**
 * Provider that exposes {@link TransportTypeTable} and {@link EntityTable} rows
 * built from the backup database.
 */
public class DataProvider extends ContentProvider {
    private BackupDatabaseHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        mDatabaseHelper = new BackupDatabaseHelper(context);
        return true;
    }
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final EntityUriMatcher matcher = new EntityUriMatcher(uri);
        // For an entities Uri, buildSelection adds task_id equal to path segment 1, so only that
        // task's stored rows are read; other cases add no condition.
        final SelectionBuilder selectionBuilder = matcher.buildSelection();

        selection = selectionBuilder.getSelection(selection);
        selectionArgs = selectionBuilder.appendArgs(selectionArgs);

        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        switch (matcher.uriType) {
            // entity types of a task
            case 101: {
                final Cursor cursor = db.query(matcher.getTableName(), matcher.getColumns(),
                        selection, selectionArgs, null, null, null);
                final ArrayList<String> existing = new ArrayList<String>();
                if (cursor != null) {
                    try {
                        cursor.moveToPosition(-1);
                        while (cursor.moveToNext()) {
                            final com.belsanor.backup.model.EntityType stored =
                                    new com.belsanor.backup.model.EntityType(cursor);
                            existing.add(stored.type);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                final TransportType transportType =  TransportType.valueOf(matcher.getEntityType());

                final MatrixCursor result = new MatrixCursor(EntityTable.columns);
                EntityType[] entityTypes = EntityType.values();
                for (int i = 0; i < entityTypes.length; i++) {
                    EntityType entityType = entityTypes[i];
                    BackupHandler handler = entityType.createHandler(getContext());
                    // Types whose handler is named Alarm are left out, but _id still uses the
                    // index in EntityType.values(), so the ids can have gaps.
                    if (handler.getName().equals("Alarm")) {
                        continue;
                    }
                    final MatrixCursor.RowBuilder row = result.newRow();
                    // RowBuilder.add assigns values in column order, so each name in
                    // EntityTable.columns needs a branch here; a column without a branch would
                    // shift the later values.
                    for (String col : EntityTable.columns) {
                        if ("_id".equals(col)) {
                               row.add(i);
                        } else if ("name".equals(col)) {
                            row.add(handler.getTypeName());
                        } else if ("type".equals(col)) {
                            row.add(entityType.name());
                        } else if ("enabled".equals(col)) {
                            row.add(handler.accepts(transportType)? 1 : 0);
                        } else if ("selected".equals(col)) {
                            // A type is selected only when the transport accepts it and the task
                            // has a stored row for it, so a stored type the transport rejects
                            // shows as 0.
                            row.add((handler.accepts(transportType) && existing.contains(entityType.name()))? 1 : 0);
                        }

                    }
                };
                return result;
            }
            // transport types
            case 103: {
                // Configs are loaded once and counted per type in memory, while the task counts
                // below run one COUNT query per transport type.
                ArrayList<ConfigEntity> transportConfigs = loadTransportConfigs(db);
                boolean canPackage = BackupSettings.canPackage(getContext());
                boolean canBackupDb = BackupSettings.canBackupDb();
                boolean canBackupApks = BackupSettings.canBackupApks();

                final MatrixCursor result = new MatrixCursor(TransportTypeTable.columns);
                TransportType[] transportTypes = TransportType.values();
                for (int i = 0; i < transportTypes.length; i++) {
                    TransportType transportType = transportTypes[i];
                    final MatrixCursor.RowBuilder row = result.newRow();
                    for (String col : TransportTypeTable.columns) {
                        if ("_id".equals(col)) {
                               row.add(i);
                        } else if ("name".equals(col)) {
                            row.add(transportType.getTitle());
                        } else if ("type".equals(col)) {
                            row.add(transportType.name());
                        } else if ("icon".equals(col)) {
                            row.add(transportType.getIconResId());
                        } else if ("is_enabled".equals(col)) {
                            // The enabled state needs database and APK backup together, while the
                            // disabled message gets the two flags separately to choose its text.
                            row.add(transportType.isEnabled(canPackage, canBackupDb && canBackupApks) ? 1 : 0);
                        } else if ("disabled_message".equals(col)) {
                            row.add(transportType.getDisabledMessageRes(canBackupDb, canBackupApks));
                        } else if ("count_backup_tasks".equals(col)) {
                            long transportsCount = countBackupTasks(db, transportType.name());
                            row.add(transportsCount);
                        } else if ("count_configs".equals(col)) {
                            // Example: with three saved configs, two of which carry this type's
                            // name, count_configs is 2.
                            int configs = 0;
                            for (ConfigEntity config : transportConfigs)
                                if (config.type.equals(transportType.name()))
                                    configs++;
                            row.add(configs);
                        }
                    }

                };

                return result;
            }
        }
        // Any other Uri, including one that matches no pattern, yields null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: insert, update and delete always return null or 0.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    private static ArrayList<ConfigEntity> loadTransportConfigs(SQLiteDatabase db) {
        // Reads every transport_config row into a ConfigEntity; a null cursor gives an empty list.
        Cursor cursor = db.query("transport_config", TransportConfigTable.PROJECTION, null, null, null, null, null);
        final ArrayList<ConfigEntity> configs = new ArrayList<ConfigEntity>();
        if (cursor != null) {
            try {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    final ConfigEntity config = new ConfigEntity(cursor);
                    configs.add(config);
                }
            } finally {
                cursor.close();
            }
        }
        return configs;
    }
    private static long countBackupTasks(SQLiteDatabase db, String type) {
        // COUNT(*) always yields one row, holding the number of tasks whose transport_type equals
        // the given name.
        final Cursor cursor = db.query("backup_tasks", new String[] { "count(*)" },
                "transport_type = ?", new String[] { type }, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
