/*
 * Holds the column names of the history table and builds its CREATE statement, which
 * PurchaseDbHelper runs on the purchase database; _id is a text primary key.
 */
package com.belsanor.backup.provider;

public final class HistoryTable {
        public static final String[] columns = new String[] {
    	    "_id", "state", "product_id", "purchase_time", "developer_payload"
    	};
    	
    	/** Build {@link String} SQL used when creating this table. */
    	public static String getSchemaSql(int lastUpgrade) {
    	    String result = null;
    	    
    	    // Only a fresh database (lastUpgrade 0) gets SQL; any other version returns null,
    	    // which execStatements treats as nothing to run.
    	    if (lastUpgrade == 0) {
    	    	final String tableName = "history";
    	        final StringBuilder builder = new StringBuilder();
    	        builder.append("CREATE TABLE ").append(tableName).append(" (");
    	        builder.append("_id").append(" TEXT PRIMARY KEY,");
    	        builder.append("state").append(" INTEGER,");
    	        builder.append("product_id").append(" TEXT,");
    	        builder.append("purchase_time").append(" INTEGER,");
    	        builder.append("developer_payload").append(" TEXT");
    	        builder.append(")");
    	        result = builder.toString();
    	    }
    	    return result;
    	}
}
