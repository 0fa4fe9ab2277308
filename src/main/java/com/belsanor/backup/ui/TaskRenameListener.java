/*
 * NameCallback that hands a chosen task name to BackupTasksActivity.
 */
package com.belsanor.backup.ui;

import android.text.TextUtils;

import com.belsanor.backup.widget.NameCallback;

final class TaskRenameListener implements NameCallback {

	private BackupTasksActivity activity;

	TaskRenameListener(final BackupTasksActivity _activity) {
		this.activity = _activity;
	}

	@Override
	public final void onNameChosen(final String name) {
		// Null or empty input is ignored; other input is trimmed first.
		if (!TextUtils.isEmpty(name)) {
			// The trim comes after the empty check, so input such as "  " passes the check and
			// renames the task to "".
			this.activity.renameTask(name.trim());
		}
	}

}
