package com.belsanor.backup.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

/**
 * One backed-up package within a task. The id is 0 until it is read back from a row.
 */
public final class BackupFile {
	public long id;
	public long taskId;
	public String packageName;
	public String fileName;
	public String displayName;

	public BackupFile() {
	}

	/**
	 * Initializes backup file using the provided {@link PackageInfo} object in
	 * the task with the provided task id.
	 */
	public BackupFile(long taskId, PackageInfo pi, PackageManager pm) {
		this.taskId = taskId;
		this.packageName = pi.packageName;
		// The path of the package's public source file.
		this.fileName = pi.applicationInfo.publicSourceDir;
		CharSequence label = pm.getApplicationLabel(pi.applicationInfo);
		// displayName stays null when no label is returned.
		if (label != null) {
			this.displayName = label.toString();
		}
	}

	/**
	 * Sets backup file fields using the provided cursor over backup file rows.
	 */
	public BackupFile(Cursor cursor) {
		// Every listed column must be in the projection, or getColumnIndexOrThrow throws.
		this.id = cursor.getLong(cursor
				.getColumnIndexOrThrow("_id"));
		this.taskId = cursor.getLong(cursor
				.getColumnIndexOrThrow("task_id"));
		this.packageName = cursor.getString(cursor
				.getColumnIndexOrThrow("package_name"));
		this.fileName = cursor.getString(cursor
				.getColumnIndexOrThrow("filename"));
		this.displayName = cursor.getString(cursor
				.getColumnIndexOrThrow("display_name"));
	}
}
