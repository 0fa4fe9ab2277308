/*
 * Maps one row of data entity columns into a plain object with a name, a type and two flags.
 * toString renders all fields, including the private id.
 */
package com.belsanor.backup.model;

import android.database.Cursor;

public final class DataEntity {
	private long id;
	public String name;
	public String type;
	public boolean enabled;
	public boolean selected;

	public DataEntity() {
	}

	/**
	 * Sets entity fields using the provided cursor over data entity rows.
	 */
	public DataEntity(Cursor cursor) {
		this.id = cursor.getLong(cursor
				.getColumnIndexOrThrow("_id"));
		this.name = cursor.getString(cursor
				.getColumnIndexOrThrow("name"));
		this.type = cursor.getString(cursor
				.getColumnIndexOrThrow("type"));
		// Flags are stored as integers and only 1 counts as true, so 0 or any other value such as
		// 2 gives false.
		this.enabled = cursor.getInt(cursor
				.getColumnIndexOrThrow("enabled")) == 1;
		this.selected = cursor.getInt(cursor
				.getColumnIndexOrThrow("selected")) == 1;
	}

	@Override
	public final String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("DataEntity [");
		builder.append("id=").append(id).append(", ");
		builder.append("name=").append(name).append(", ");
		builder.append("type=").append(type).append(", ");
		builder.append("enabled=").append(enabled).append(", ");
		builder.append("selected=").append(selected).append("]");
		return builder.toString();
	}
}
