/*
 * Describes the aplication_package table, where each row ties an application package to a backup
 * task through task_id. It provides the column names, the content Uri on the entry authority, and
 * the SQL that creates the table.
 */
package com.belsanor.backup.provider;

import android.net.Uri;

/**
 * Table containing application packages of backup tasks.
 */
public final class PackageTable {
    public static final String[] columns = new String[] {
        "_id", "task_id", "package_name", "filename", "display_name"
    };

    public static final Uri contentUri = Uri.parse("content://com.belsanor.backup.entry/aplication_package");
    
    /** Build {@link String} SQL used when creating this table. */
    public static String getSchemaSql(int lastUpgrade) {
        String result = null;
        
        if (lastUpgrade == 0) {            
            final StringBuilder builder = new StringBuilder();
            // '//' lets the drop and the create run as two statements; with lastUpgrade above 0,
            // null is returned and the table is left as it is.
            builder.append("DROP TABLE IF EXISTS ").append("aplication_package");
            builder.append("//");
            builder.append("CREATE TABLE ").append("aplication_package").append(" (");
            builder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            builder.append("task_id").append(" INTEGER,");
            builder.append("package_name").append(" TEXT,");
            builder.append("filename").append(" TEXT,");
            builder.append("display_name").append(" TEXT");
            builder.append(")");
            result = builder.toString();
        }

        return result;
    }
}
