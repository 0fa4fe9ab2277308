/*
 * Dialog click handler that runs BackupTaskDetailActivity's task. The which argument is not
 * checked, so any button it is attached to runs the task.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Runs the shown task once the run confirmation is accepted.
 */
final class ExecuteConfirmClickListener implements
		DialogInterface.OnClickListener {

	private BackupTaskDetailActivity activity;

	ExecuteConfirmClickListener(final BackupTaskDetailActivity _activity) {
		this.activity = _activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.executeTask();
	}

}
