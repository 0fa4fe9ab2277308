/*
 * Dialog button handler for BackupTaskDetailActivity. It calls deleteTask whichever button fires
 * and reads neither the dialog nor the button id.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Deletes the shown task once the delete confirmation is accepted.
 */
final class DeleteConfirmClickListener implements
		DialogInterface.OnClickListener {

	private BackupTaskDetailActivity activity;

	DeleteConfirmClickListener(final BackupTaskDetailActivity _activity) {
		this.activity = _activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.deleteTask();
	}

}
