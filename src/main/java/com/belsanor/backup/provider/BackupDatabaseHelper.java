/*
 * Opens the backup SQLite database at schema version 19 and brings it up to date by running each
 * table's schema SQL for the old version, then migrating task transport info and stored transport
 * configs. A fresh install takes the same path with old version 0, so every table's SQL builder
 * must treat 0 as creating from scratch. Upgrading also removes a leftover "backup_result_info"
 * preference when one is present.
 */
package com.belsanor.backup.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

/**
 * Creates and upgrades the backup {@link SQLiteDatabase}.
*/
public final class BackupDatabaseHelper extends SQLiteOpenHelper {
    private final Context context;
    
    public BackupDatabaseHelper(Context context) {
        // The 19 here must match the target that onCreate passes; raising it makes the framework
        // call onUpgrade with the previously stored version.
        super(context, "backup.db", null, 19);
        this.context = context;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Creation reuses the upgrade path with oldVersion 0, for which EntityTypeTable and
        // TransportConfigTable emit DROP and CREATE statements.
        onUpgrade(db, 0, 19);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("com.belsanor.backup", "Upgrading from version " + oldVersion + " to " + newVersion);
        // Schema statements run before upgradeTransportInfo and clearOldFormat, because those
        // migrations query the tables these statements create.
        executeStatements(db, BackupTaskTable.getSchemaSql(oldVersion));
        executeStatements(db, EntityTypeTable.buildSql(oldVersion));
        executeStatements(db, PackageTable.getSchemaSql(oldVersion));
        executeStatements(db, TransportConfigTable.buildSql(oldVersion));
        BackupTaskTable.upgradeTransportInfo(db);
        TransportConfigTable.clearOldFormat(db);
        final SharedPreferences preferences = context.getSharedPreferences("com.belsanor.backup.SharedPreferences",
                Context.MODE_PRIVATE);
        String info = preferences.getString("backup_result_info", "");
        if (!TextUtils.isEmpty(info)) {
            preferences.edit().remove("backup_result_info").commit();
        }
    }

    // Statements in one string are separated by "//"
    private static void executeStatements(SQLiteDatabase db, String statements) {
        // A null string means nothing to run for this version, as TransportConfigTable.buildSql
        // returns from version 17 on.
        if (statements != null) {
            if (statements.contains("//")) {
                String[] statementsToExec = statements.split("//");
                for (String s : statementsToExec) {
                    // Empty pieces are skipped; for example "A////B" splits into "A", "" and "B",
                    // so only A and B are executed.
                    if (!TextUtils.isEmpty(s)) {
                        db.execSQL(s);
                    }
                }
            } else {
                db.execSQL(statements);
            }
        }
    }
}
