/*
 * Forwards every button press on a dialog to the backup execution activity, which flips its
 * stopped state no matter which button was pressed.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

final class BackupTaskExecuteDialogClickListener implements
		DialogInterface.OnClickListener {

	private BackupTaskExecuteActivity activity;

	BackupTaskExecuteDialogClickListener(final BackupTaskExecuteActivity _activity) {
		this.activity = _activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.toggleStopped();
	}

}
