/*
 * Opens purchase.db and creates or upgrades its history and purchased tables by running the SQL
 * that those table classes build for the old version.
 */
package com.belsanor.backup.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class PurchaseDbHelper extends SQLiteOpenHelper {

    public PurchaseDbHelper(Context context) {
        super(context, "purchase.db", null, 3);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        Log.i("com.belsanor.backup", "Bootstrapping database");
        // Creation reuses the upgrade path with old version 0, the value for which each table
        // returns its CREATE statement.
        onUpgrade(db, 0, 19);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("com.belsanor.backup", "Upgrading from version " + oldVersion + " to " + newVersion);

        execStatements(db, HistoryTable.getSchemaSql(oldVersion));
        execStatements(db, PurchasedTable.getSchemaSql(oldVersion));
    }

    private static void execStatements(SQLiteDatabase db, String sql) {
        if (sql != null) {
            // execSQL runs one statement per call, so '//' separates statements inside one string;
            // a null string means that table needs no change.
            if (sql.contains("//")) {
                final String[] lines = sql.split("//");
                for (String statement : lines)
                    db.execSQL(statement);
            } else {
                db.execSQL(sql);
            }
        }
    }
}
