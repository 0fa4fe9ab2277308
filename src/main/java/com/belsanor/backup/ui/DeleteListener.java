/*
 * Dialog button handler for BackupTasksActivity. It forwards any click to deleteTask without
 * reading the dialog or the button id.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Deletes the selected task once the delete confirmation is accepted.
 */
final class DeleteListener implements
		DialogInterface.OnClickListener {

	private BackupTasksActivity activity;

	DeleteListener(final BackupTasksActivity _activity) {
		this.activity = _activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.deleteTask();
	}

}
