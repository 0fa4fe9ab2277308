/*
 * Names the columns and content Uri of the transport type listing that DataProvider builds, one
 * row per TransportType.
 */
package com.belsanor.backup.provider;

import android.net.Uri;

public final class TransportTypeTable {
        public static final String[] columns = new String[] {
            "_id", "type", "name", "icon", "is_enabled", 
            "disabled_message", "count_backup_tasks", "count_configs"
        };

        public static final Uri contentUri = Uri.parse("content://com.belsanor.backup.data/transport_types");
    	
}
