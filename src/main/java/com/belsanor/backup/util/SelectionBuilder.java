/*
 * Accumulates an SQL selection and its positional arguments. Each clause is wrapped in parentheses
 * and joined to the others with AND, and its arguments are appended in the same order, so the
 * placeholders and the argument array stay aligned.
 */
package com.belsanor.backup.util;

import android.text.TextUtils;

import java.util.ArrayList;

public final class SelectionBuilder {

    public SelectionBuilder() {
        selection = new StringBuilder();
        selectionArgs = new ArrayList<String>();
    }
    
    private SelectionBuilder addSelection(String selection,
            String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                // Arguments without a clause to hold their placeholders are rejected.
                throw new IllegalArgumentException(
                        "Valid selection required when including arguments");
            }
        } else {
            if (this.selection.length() > 0) {
                this.selection.append(" AND ");
            }

            this.selection.append("(").append(selection).append(")");
            if (selectionArgs != null) {
                for (String arg : selectionArgs) {
                    this.selectionArgs.add(arg);
                }
            }
        }
        return this;
    }

    public SelectionBuilder whereEquals(String columnName, String operator, String value) {
        // For example, ("_id", "=", "5") adds "(_id=?)" with the argument "5". The operator is
        // inserted verbatim.
        return addSelection(columnName + operator + "?", value);
    }

    public SelectionBuilder whereEqualsLong(String columnName, String operator, long value) {
        return whereEquals(columnName, operator, String.valueOf(value));
    }

    public String getSelection(String query) {
        if (query != null) {
            // The extra query is added as a final clause and changes the builder, so repeated
            // calls add it again.
            addSelection(query);
        }
        return selection.toString();
    }

    public String[] appendArgs(String[] args) {
        if (args != null) {
            for (String arg : args) {
                this.selectionArgs.add(arg);
            }
        }
        // Extra args go after the builder's own, which matches a query clause that getSelection
        // added last. This call also changes the builder.
        return this.selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    private StringBuilder selection;
    private ArrayList<String> selectionArgs;
}
