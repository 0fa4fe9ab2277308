/*
 * Holds the purchased table's column names and builds its CREATE statement, where _id is a text
 * primary key and quantity is stored as text.
 */
package com.belsanor.backup.provider;

public final class PurchasedTable {
    public static final String[] columns = new String[] {
    	    "_id", "product_id", "quantity"
    	};
    	
    	/** Build {@link String} SQL used when creating this table. */
    	public static String getSchemaSql(int lastUpgrade) {
    	    String result = null;
    	    
    	    // SQL comes back only for version 0; every other version gets null.
    	    if (lastUpgrade == 0) {
    	    	final String tableName = "purchased";
    	        final StringBuilder builder = new StringBuilder();
    	        builder.append("CREATE TABLE ").append(tableName).append(" (");
    	        builder.append("_id").append(" TEXT PRIMARY KEY,");
    	        builder.append("product_id").append(" TEXT,");
    	        builder.append("quantity").append(" TEXT");
    	        builder.append(")");
    	        result = builder.toString();
    	    }
    	    return result;
    	}
}
