/*
 * Carries one transport's row data together with the number of backup tasks and configs, built
 * from a cursor or rebuilt from a parcel. The type is kept as the enum constant's name string and
 * becomes a TransportType only when getType is called. writeToParcel and the parcel constructor
 * share one fixed order: id as a long, then a 0/1 flag with the type string when present. After
 * that come name, icon, enabled, disabledMessage and the two counts, all as ints.
 */
package com.belsanor.backup.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.belsanor.backup.config.TransportType;

/**
 * Transport info together with the number of backup tasks and configs
 * that use this transport.
 */
public final class TransportSummary implements Parcelable {
	public static final Parcelable.Creator CREATOR =
		    new ParcelCreator();
	
	private long id;
	private String type; 
	public int name;
	public int icon;
	public boolean enabled;
	public int disabledMessage;
	
	public int countBackupTasks = 0;
	public int countConfigs = 0;
	
	
	public TransportSummary() {}
	
	/**
	 * Sets transport fields using the provided cursor over transport rows.
	 */
	public TransportSummary(Cursor cursor) {
		this.id = 
    		cursor.getLong(cursor
    			.getColumnIndexOrThrow("_id"));
		this.type = 
    		cursor.getString(cursor
    			.getColumnIndexOrThrow("type"));
		this.name = 
    		cursor.getInt(cursor
    			.getColumnIndexOrThrow("name"));
		this.icon = 
    		cursor.getInt(cursor
    			.getColumnIndexOrThrow("icon"));
		// Only a stored 1 counts as enabled, and the parcel uses the same 1/0 convention.
		this.enabled = 
    		cursor.getInt(cursor
    			.getColumnIndexOrThrow("is_enabled")) == 1;
		this.disabledMessage =
			cursor.getInt(cursor
        		.getColumnIndexOrThrow("disabled_message"));
		this.countBackupTasks = 
			cursor.getInt(cursor
				.getColumnIndexOrThrow("count_backup_tasks"));
		this.countConfigs = 
			cursor.getInt(cursor
				.getColumnIndexOrThrow("count_configs"));
	}
	
	public TransportSummary(Parcel source) {
		this.id = source.readLong();
		if (source.readInt() == 0) {
			type = null;
		} else {
			type = source.readString();
		}
		this.name = source.readInt();
		this.icon = source.readInt();
		this.enabled = source.readInt() == 1;
		this.disabledMessage = source.readInt();
		this.countBackupTasks = source.readInt();
		this.countConfigs = source.readInt();
	}

	public final TransportType getType() {
		// Enum.valueOf throws NullPointerException when type is null and IllegalArgumentException
		// when it matches no constant name.
		return TransportType.valueOf(type);
	}
	
	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(final Parcel dest, int flags) {
		dest.writeLong(id);
		if (type == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(type);
		}
		dest.writeInt(name);
		dest.writeInt(icon);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(disabledMessage);
		dest.writeInt(countBackupTasks);
		dest.writeInt(countConfigs);
	}
}
