/*
 * Maps one row of the backup-task table onto public fields, loading it through load or the Cursor
 * constructor and writing it back whole through save and toValues. The progress methods change
 * only their own columns, so a running backup can report progress without rewriting the rest of
 * the row. Entity-type rows and package rows are separate tables tied to the task by its id, so
 * methods that touch them need a saved task with a nonzero id. The transport type string picks
 * both the TransportType constant and the configuration screen.
 */
package com.belsanor.backup.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.provider.BackupTaskTable;
import com.belsanor.backup.provider.EntityTable;
import com.belsanor.backup.provider.EntityTypeTable;
import com.belsanor.backup.provider.PackageTable;
import com.belsanor.backup.ui.ConfigDropboxActivity;
import com.belsanor.backup.ui.ConfigFtpActivity;
import com.belsanor.backup.ui.ConfigSdcardActivity;
import com.belsanor.backup.ui.ConfigSmbActivity;
import com.belsanor.backup.util.PackageUtils;

import java.util.ArrayList;
import java.util.List;

public final class BackupTask {
	
	// Fields
	
	public long id;

	/**
	 * Stored as 1 or 0; the Cursor constructor treats any value other than 1 as false.
	 */
	public boolean enabled = true;
	/**
	 * A stopped task is never reported active by isActive, whatever its progress status.
	 */
	public boolean stopped = false;

	public String displayName;
	public String password;
	public boolean compressed = false;
	public int alarmHour;
	public int alarmMinutes;
	public DaysOfWeek daysOfWeek = new DaysOfWeek(0);
	public int backupCounter = 2;
	private long time;
	public long startTime;
	public final TransportRecord transportInfo;
	/**
	 * Status code of the current run: resetProgress sets 100, setProgressError sets 401, and
	 * isActive counts only 200 and 201 as running.
	 */
	public int progressStatus = 100;
	public String progressStatusMessage;
	/**
	 * Denominator for getProgressPercent; while it is 0 the percent stays 0 rather than dividing
	 * by zero.
	 */
	public double progressLength;
	public double progressDone = 0;
	public String progressEntityType;
	public String progressPath;
	
	// Queries
	
	public static BackupTask load(ContentResolver cr, long id) {
		BackupTask result = null;
		// An id of 0 or less never queries and yields null, as does a null cursor or an empty
		// result.
		if (id > 0) {
			Uri uri = ContentUris.withAppendedId(BackupTaskTable.contentUri, id);
			Cursor cursor = cr.query(uri, BackupTaskTable.columns, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						result = new BackupTask(cursor);
					}
				} finally {
					// Closed in finally, so the cursor is released even when the constructor
					// throws on a missing column.
					cursor.close();
				}
			}
		}
		return result;
	}
	
	public BackupTask() {
		this.transportInfo = new TransportRecord();
	}

	/**
	 * Every column is looked up by name with getColumnIndexOrThrow, so the cursor must carry all
	 * of them (BackupTaskTable.columns does for load) or an IllegalArgumentException is thrown.
	 */
	public BackupTask(Cursor cursor) {
		int index;
		index = cursor.getColumnIndexOrThrow("_id");
		this.id = cursor.getLong(index);
		index = cursor.getColumnIndexOrThrow("is_enabled");
		this.enabled = (cursor.getInt(index) == 1);
		index = cursor.getColumnIndexOrThrow("is_stopped");
		this.stopped = (cursor.getInt(index) == 1);
		index = cursor.getColumnIndexOrThrow("display_name");
		this.displayName = cursor.getString(index);
		index = cursor.getColumnIndexOrThrow("password");
		this.password = cursor.getString(index);
		index = cursor.getColumnIndexOrThrow("is_compress");
		this.compressed = (cursor.getInt(index) == 1);
		index = cursor.getColumnIndexOrThrow("alarm_hour");
		this.alarmHour = cursor.getInt(index);
		index = cursor.getColumnIndexOrThrow("alarm_minutes");
		this.alarmMinutes = cursor.getInt(index);
		index = cursor.getColumnIndexOrThrow("backup_counter");
		this.backupCounter = cursor.getInt(index);
		index = cursor.getColumnIndexOrThrow("alarm_daysofweek");
		this.daysOfWeek = new DaysOfWeek(cursor.getInt(index));
		index = cursor.getColumnIndexOrThrow("start_time");
		this.startTime = cursor.getLong(index);
		// TransportRecord reads its transport columns from the same cursor row.
		this.transportInfo = new TransportRecord(cursor);
		index = cursor.getColumnIndexOrThrow("progress_status");
		this.progressStatus = cursor.getInt(index);
		index = cursor.getColumnIndexOrThrow("progress_status_message");
		this.progressStatusMessage = cursor.getString(index);
		index = cursor.getColumnIndexOrThrow("progress_length");
		// getDouble keeps a fractional total written by addProgress.
		this.progressLength = cursor.getDouble(index);
		index = cursor.getColumnIndexOrThrow("progress_done");
		this.progressDone = cursor.getDouble(index);
		index = cursor.getColumnIndexOrThrow("progress_entity_type");
		this.progressEntityType = cursor.getString(index);
		index = cursor.getColumnIndexOrThrow("progress_path");
		this.progressPath = cursor.getString(index);
	}
	
	// Transport type
	
	public final TransportType getTransportType() {
		// Enum.valueOf throws if the stored string is null or names no TransportType constant, and
		// getConfigActivity inherits that.
		return TransportType.valueOf(transportInfo.transportType);
	}
	
	// Password
	
	public final boolean hasPassword() {
		// Both a null and an empty password count as no password.
		return !TextUtils.isEmpty(this.password);
	}
	
	// Progress
	
	public final void resetProgress(ContentResolver cr) {
		// Only status, length and done are reset in memory and in the row; the status message,
		// entity type and path keep their last values.
		progressStatus = 100;
		progressLength = 0;
		progressDone = 0;
		Uri uri = this.getUri();
		ContentValues values = new ContentValues();
		values.put("progress_status", progressStatus);
		values.put("progress_length", progressLength);
		values.put("progress_done", progressDone);
		cr.update(uri, values, null, null);
		
		// Enabled entity types
		for (EntityType entity : this.getEnabledEntities(cr)) {
			entity.status = 100;
			entity.length = 0;
			entity.progress = 0;
			Uri entityUri = entity.getUri();
			ContentValues entityValues = new ContentValues();
			// Unlike the task update above, each entity update writes the entity's whole row, and
			// a zero id is sent as null.
			entityValues.put("_id", entity.id == 0 ? null : entity.id);
			entityValues.put("task_id", entity.taskId);
			entityValues.put("type", entity.type);
			entityValues.put("length", entity.length);
			entityValues.put("is_enabled", (entity.enabled ? 1 : 0));
			entityValues.put("status", entity.status);
			entityValues.put("progress", entity.progress);
			cr.update(entityUri, entityValues, null, null);
		}
	}
	
	public final void setProgressError(ContentResolver cr) {
		// Only the status column changes, so length and done still show how far the run got before
		// the error.
		progressStatus = 401;
		Uri uri = this.getUri();
		ContentValues values = new ContentValues();
		values.put("progress_status", progressStatus);
		cr.update(uri, values, null, null);
	}
	
	public final void addProgress(ContentResolver cr, double progress) {
		// The column receives this object's running total, not an increment applied in the
		// database, so it only stays correct while one BackupTask instance does the adding.
		progressDone += progress;
		Uri uri = this.getUri();
		ContentValues values = new ContentValues();
		values.put("progress_done", progressDone);
		cr.update(uri, values, null, null);
	}
	
	public final int getProgressPercent() {
		int result = 0;
		if (progressLength != 0) {
			// Equivalent to done / length × 100; with length 400 and done 150 it gives 25 × 150 /
			// 100 = 37.5, cast to 37, and any overshoot past length is capped at 100.
			double percent = 10000. / progressLength * progressDone / 100;
			result = (int) (percent > 100 ? 100 : percent);
		}
		return result;
	}
	
	public final boolean isActive() {
		return (this.progressStatus == 200 || this.progressStatus == 201) && !this.stopped;
	}
	
	// Config activity
	
	public final Class getConfigActivity() {
		switch (getTransportType()) {
		case SDCARD: return ConfigSdcardActivity.class;
		case FTP: return ConfigFtpActivity.class;
		case DROPBOX: return ConfigDropboxActivity.class;
		case SMB: return ConfigSmbActivity.class;
		}
		// Reached for a transport type with no case above, so callers can get null.
		return null;
	}
	
	// Entities
	
	public final void resetEntity(ContentResolver cr, com.belsanor.backup.entity.EntityType entityType, boolean enabled) {
		// Delete first
		Uri entityUri = BackupTaskTable.getEntityTypeUri(this.id, entityType.name());
		// The old row for this type is removed even when enabled is true, so a re-enabled type
		// starts over from a fresh row.
		cr.delete(entityUri, null, null);
		// Insert new
		if (enabled) {
			// Only task_id and type are supplied; every other column of the new row is left to the
			// provider.
			ContentValues values = new ContentValues();
			values.put("task_id", this.id);
			values.put("type", entityType.name());
			cr.insert(EntityTypeTable.CONTENT_URI, values);
		}
	}
	
	public final void clearEntities(Context context) {
		Uri uri = ContentUris.withAppendedId(EntityTable.contentUri, this.id);
		// Data-entity rows are looked up under both the task id and the current transport type.
		uri = uri.buildUpon().appendPath(this.transportInfo.transportType).build();
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(uri, null, null, null, null);
		if (cursor != null) {
			try {
				// Rewinding to -1 makes moveToNext start at the first row whatever position the
				// cursor was handed out at.
				for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
					DataEntity entity = new DataEntity(cursor);
					// Each stored data entity recreates its entity-type row as enabled; the type
					// string must name a constant of the entity EntityType enum or valueOf throws.
					resetEntity(cr, com.belsanor.backup.entity.EntityType.valueOf(entity.type), true);
				}
			} finally {
				cursor.close();
			}
		}
		// The package list is then rebuilt from the packages installed now.
		refreshPackages(context);
	}
	
	public final EntityType[] getEntities(ContentResolver cr) {
		Cursor cursor = cr.query(BackupTaskTable.getEntityTypesUri(this.id), EntityTypeTable.PROJECTION, null, null, null);
		return EntityTypeTable.readAll(cursor);
	}
	public final EntityType[] getEnabledEntities(ContentResolver cr) {
		// Same query as getEntities but limited to rows whose is_enabled is 1.
		Cursor cursor = cr.query(BackupTaskTable.getEntityTypesUri(this.id), EntityTypeTable.PROJECTION, "is_enabled=1", null, null);
		return EntityTypeTable.readAll(cursor);
	}
	
	// Packages
	
	public final BackupFile[] getPackages(Context context) {
		BackupFile[] result;
		final Cursor cursor = context.getContentResolver().query(BackupTaskTable.getPackagesUri(this.id), PackageTable.columns, null, null, null);
		if (cursor != null) {
			try {
				List<BackupFile> list = new ArrayList<BackupFile>();
				for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
					BackupFile item = new BackupFile(cursor);
					list.add(item);
				}
				result = list.toArray(new BackupFile[list.size()]);
			} finally {
				cursor.close();
			}
		} else {
			// A null cursor gives an empty array, so callers never receive null.
			result = new BackupFile[0];
		}
		return result;
	}
	
	public final void refreshPackages(Context context) {
		List<PackageInfo> packages = PackageUtils.listUserPackages(context);
		// Replaces the stored list with the user packages PackageUtils currently reports.
		savePackages(context, packages.toArray(new PackageInfo[packages.size()]));
	}
	
	public final void savePackages(Context context, PackageInfo[] packages) {
		ContentResolver cr = context.getContentResolver();
		PackageManager pm = context.getPackageManager();
		// Delete old
		Uri uri = BackupTaskTable.getPackagesUri(this.id);
		// All of the task's package rows are deleted before any insert, so an empty array leaves
		// the task with no packages.
		cr.delete(uri, null, null);
		// Insert new
		for (PackageInfo info : packages) {
			final BackupFile item = new BackupFile(this.id, info, pm);
			uri = PackageTable.contentUri;
			ContentValues values = new ContentValues();
			values.put("_id", item.id == 0 ? null : item.id);
			values.put("task_id", item.taskId);
			values.put("package_name", item.packageName);
			values.put("filename", item.fileName);
			values.put("display_name", item.displayName);
			cr.insert(uri, values);
		}
	}
	
	public final void deletePackages(Context context) {
		Uri uri = BackupTaskTable.getPackagesUri(this.id);
		context.getContentResolver().delete(uri, null, null);
	}
	
	public final String describeEntities(Context context) {
		StringBuilder sb = new StringBuilder();
		EntityType[] types = getEntities(context.getContentResolver());
		for(int i = 0; i < types.length; i++) {
			EntityType item = types[i];
			if (i > 0) {
				sb.append(", ");
			}
			// Entries follow the provider's row order and include disabled types; two types
			// produce something like "A, B", and an unknown type string makes valueOf throw.
			sb.append(com.belsanor.backup.entity.EntityType.valueOf(item.type).getDisplayName(context));
		}
		return sb.toString();
	}
	
	// URI
	
	public final Uri getUri() {
		return ContentUris.withAppendedId(BackupTaskTable.contentUri, this.id);
	}

	/**
	 * Writes the whole row; a task without an id is inserted and takes the new row's id.
	 */
	public final void save(ContentResolver cr) {
		// An id of 0 marks a task that has no row yet.
		if (this.id == 0) {
			Uri uri = cr.insert(BackupTaskTable.contentUri, toValues());
			// If the provider returns no uri the id stays 0, so a later save tries another insert.
			this.id = uri == null ? 0 : ContentUris.parseId(uri);
		} else {
			cr.update(getUri(), toValues(), null, null);
		}
	}
	
	// Store to values
	
	public final ContentValues toValues() {
		ContentValues values = new ContentValues();
		// An unsaved task sends a null _id instead of 0.
		values.put("_id", this.id == 0 ? null : this.id);
		values.put("is_enabled", (this.enabled ? 1 : 0));
		values.put("is_stopped", this.stopped ? 1 : 0);
		values.put("display_name", this.displayName);
		values.put("password", this.password);
		values.put("is_compress", this.compressed ? 1 : 0);
		values.put("alarm_hour", this.alarmHour);
		values.put("alarm_minutes", this.alarmMinutes);
		values.put("backup_counter", this.backupCounter);
		// The weekday selection is stored as its raw bit mask, which the Cursor constructor wraps
		// back into a DaysOfWeek.
		values.put("alarm_daysofweek", this.daysOfWeek.getBits());
		values.put("start_time", this.startTime);
		values.put("transport_type", this.transportInfo.transportType);
		values.put("transport_is_remote", this.transportInfo.remote ? 1 : 0);
		values.put("transport_icon", this.transportInfo.icon);
		values.put("transport_display_name", this.transportInfo.displayName);
		values.put("transport_description", this.transportInfo.description);
		values.put("transport_config_index", this.transportInfo.configIndex);
		// Raw transport configuration bytes, stored as given.
		values.put("transport_config", this.transportInfo.configBytes);
		values.put("progress_status", progressStatus);
		values.put("progress_status_message", progressStatusMessage);
		values.put("progress_length", progressLength);
		values.put("progress_done", progressDone);
		values.put("progress_entity_type", progressEntityType);
		values.put("progress_path", progressPath);
		return values;
	}
	
	@Override
	public String toString() {
		return "BackupTask ["
				+ "id=" + id 
				+ ", enabled=" + enabled 
				+ ", stopped=" + stopped 
				+ ", displayName=" + displayName 
				+ ", password=" + password 
				+ ", compressed=" + compressed 
				+ ", hour=" + alarmHour
				+ ", minutes=" + alarmMinutes 
				+ ", daysOfWeek=" + daysOfWeek 
				+ ", backupCounter=" + backupCounter 
				+ ", time=" + time 
				+ ", startTime=" + startTime 
				+ ", transportInfo=" + transportInfo 
				+ ", progressStatus=" + progressStatus 
				+ ", progressStatusMessage=" + progressStatusMessage
				+ ", progressLength=" + progressLength 
				+ ", progressDone=" + progressDone 
				+ ", progressEntity=" + progressEntityType 
				+ ", progressPath=" + progressPath 
				+ "]";
	}
}
