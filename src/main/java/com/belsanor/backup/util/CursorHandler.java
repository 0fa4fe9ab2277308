/*
 * Callback that receives a database Cursor from its caller to process.
 */
package com.belsanor.backup.util;

import android.database.Cursor;

public interface CursorHandler {

    void handleCursor(Cursor cursor);
}
