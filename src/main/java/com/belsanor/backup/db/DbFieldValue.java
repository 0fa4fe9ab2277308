package com.belsanor.backup.db;

import java.util.HashMap;

/**
 * This class represents a value of a database field and its length (used to
 * store it in the backup file)
 */
public final class DbFieldValue {
	
	/** The value of the column. */
	private Object value;
	
	/** The length of the column when stored in the backup file. */
	private long length;
	
	/** Extra information where needed. */
	private HashMap extras;
	
	/**
	 * Standard constructor
	 * 
	 * @param value
	 * @param length
	 */
	public DbFieldValue(Object value, long length) {
		// After construction, extras is always a non-null map.
		super();
		this.value = value;
		this.length = length;
		this.extras = new HashMap();
	}
	
	/**
	 * The getter method for the private attribute value
	 * 
	 * @return the value field
	 */
	public final Object getValue() {
		return this.value;
	}
	
	/**
	 * The getter method for the private attribute length
	 * 
	 * @return the length field
	 */
	public final long getLength() {
		return this.length;
	}
	
	/**
	 * The setter method for the private attribute value
	 * 
	 * @param value
	 */
	public final void setValue(Object value) {
		this.value = value;
	}
	
	/**
	 * The setter method for the private attribute length
	 * 
	 * @param length
	 */
	public final void setLength(long length) {
		// Only stored; nothing here keeps it in step with value.
		this.length = length;
	}
	
	/**
	 * The setter method for extra information
	 * 
	 * @param key
	 * @param value
	 */
	public final void putExtra(String key, String value) {
		this.extras.put(key, value);
	}
	
	/**
	 * The getter method for extra information
	 * 
	 * @param key
	 * @return the Extra value
	 */
	public final String getExtra(String key) {
		// Returns null for an absent key. putExtra stores only Strings, so the cast holds.
		return (String) this.extras.get(key);
	}
	
	@Override
	public final String toString() {
		return "DbFieldValue [value=" + this.value + ", length="
				+ this.length + ", extras=" + this.extras + "]";
	}
	
}
