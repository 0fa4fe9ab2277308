/*
 * Dialog click handler that runs BackupTasksActivity's task. The which argument is not checked, so
 * any button it is attached to runs the task.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Runs the selected task once the run confirmation is accepted.
 */
final class ExecuteConfirmListener implements
		DialogInterface.OnClickListener {

	private BackupTasksActivity activity;

	ExecuteConfirmListener(final BackupTasksActivity _activity) {
		this.activity = _activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.executeTask();
	}

}
