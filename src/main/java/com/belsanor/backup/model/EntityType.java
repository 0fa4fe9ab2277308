/*
 * Loads an entity-type row from a cursor by column name and writes back only its progress column.
 * getEntityBackup turns the stored type name into a backup handler, and for the applications type
 * gives that handler the package names saved for the owning task. Its default status 100 and
 * progress 0 are the same values BackupTask.resetProgress writes.
 */
package com.belsanor.backup.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belsanor.backup.entity.ApplicationsEntity;
import com.belsanor.backup.entity.BackupHandler;
import com.belsanor.backup.provider.BackupTaskTable;
import com.belsanor.backup.provider.EntityTypeTable;
import com.belsanor.backup.provider.PackageTable;

import java.util.ArrayList;

/**
 * One row of the entity-type table: a kind of data a task backs up, with its own status and
 * progress. The type field holds a constant name of com.belsanor.backup.entity.EntityType.
 */
public final class EntityType {
	
	// Fields
	
	public long id;
	
	public long taskId;
	
	public String type;
	
	public long length;
	
	public boolean enabled = true;
	
	public int status = 100;
	
	public long progress = 0;
	
	// Queries
	
	public EntityType() {
	}

	public EntityType(Cursor cursor) {
		int index;
		index = cursor.getColumnIndexOrThrow("_id");
		this.id = cursor.getLong(index);
		index = cursor.getColumnIndexOrThrow("task_id");
		this.taskId = cursor.getLong(index);
		index = cursor.getColumnIndexOrThrow("type");
		this.type = cursor.getString(index);
		index = cursor.getColumnIndexOrThrow("length");
		this.length = cursor.getLong(index);
		index = cursor.getColumnIndexOrThrow("is_enabled");
		this.enabled = (cursor.getInt(index) == 1);
		index = cursor.getColumnIndexOrThrow("status");
		this.status = cursor.getInt(index);
		index = cursor.getColumnIndexOrThrow("progress");
		this.progress = cursor.getLong(index);
	}
	
	// Entity backup handlers
	
	public final BackupHandler getEntityBackup(Context context) {
		// valueOf throws if the stored type string names no constant of the entity enum.
		com.belsanor.backup.entity.EntityType entityType = com.belsanor.backup.entity.EntityType.valueOf(this.type);
		BackupHandler result = entityType.createHandler(context);
		// Only the applications handler gets a package selection; the cast relies on createHandler
		// returning an ApplicationsEntity for that type.
		if (entityType == com.belsanor.backup.entity.EntityType.APPLICATIONS) {
			((ApplicationsEntity) result).selectApplications(context, queryPackages(context.getContentResolver()));
		}
		return result;
	}

	
	private ArrayList<String> queryPackages(ContentResolver cr) {
		ArrayList<String> result = new ArrayList<String>();
		// Packages are looked up by taskId, the owning task, not by this row's own id; a null
		// cursor gives an empty list.
		final Cursor cursor = cr.query(BackupTaskTable.getPackagesUri(this.taskId), PackageTable.columns, null, null, null);
		if (cursor != null) {
			try {
				for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
					BackupFile item = new BackupFile(cursor);
					result.add(item.packageName);
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}
	
	// Progress
	
	public final void setProgress(ContentResolver cr, double progress) {
		// The fraction is truncated, so 12.9 is stored as 12, and the value replaces the old
		// progress rather than adding to it.
		this.progress = (long) progress;
		Uri uri = this.getUri();
		ContentValues values = new ContentValues();
		values.put("progress", this.progress);
		cr.update(uri, values, null, null);
	}

	// URI
	
	public final Uri getUri() {
		return ContentUris.withAppendedId(EntityTypeTable.CONTENT_URI, this.id);
	}

	@Override
	public String toString() {
		return "EntityType [" 
				+ "id=" + id 
				+ ", taskId=" + taskId 
				+ ", type=" + type 
				+ ", length=" + length 
				+ ", enabled=" + enabled 
				+ ", status=" + status 
				+ ", progress=" + progress 
				+ "]";
	}
}
