/*
 * Immutable description of a kept column: its name, its index in the source cursor and the
 * ColumnType that handles its values.
 */
package com.belsanor.backup.db;

public final class DbFieldInfo {
	
	private String name = null;
	private int index = -1;
	private ColumnType type = null;
	
	public DbFieldInfo(String name, int index, ColumnType type) {
		this.name = name;
		this.index = index;
		this.type = type;
	}
	
	/**
	 * Used when reading a serialized field; ColumnType.valueOf throws IllegalArgumentException for
	 * an unknown name.
	 */
	public DbFieldInfo(String name, int index, String type) {
		this(name, index, ColumnType.valueOf(type));
	}
	
	public final String getName() {
		return name;
	}
	
	public final int getIndex() {
		return index;
	}
	
	public final ColumnType getType() {
		return type;
	}
	
	@Override
	public final String toString() {
		return "DbFieldInfo [name=" + name + ", index=" + index + ", type="
				+ type + "]";
	}
	
}
