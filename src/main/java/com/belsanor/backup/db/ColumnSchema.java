/*
 * A lookup of column types by name, three boolean flags and a column-name list.
 */
package com.belsanor.backup.db;

public interface ColumnSchema {
    ColumnType getColumnType(String columnName);

    boolean isClearTable();

    boolean isInsertRows();

    boolean isKeepIds();

    String[] getColumnNames();
}
