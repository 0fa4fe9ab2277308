/*
 * Click handler for one item of a QuickActionWindow shown on BackupTasksActivity. The clicked view
 * is ignored.
 */
package com.belsanor.backup.ui;

import android.view.View;

import lib.widget.quickaction.QuickActionWindow;

/**
 * Popup item handler. It dismisses the popup and asks to delete the selected task.
 */
final class QuickActionDeleteListener implements View.OnClickListener {

	private BackupTasksActivity activity;
	private final QuickActionWindow dialog;

	QuickActionDeleteListener(final BackupTasksActivity _activity, final QuickActionWindow _dialog) {
		this.activity = _activity;
		this.dialog = _dialog;
	}

	@Override
	public final void onClick(View v) {
		this.dialog.dismiss();
		// showDialog uses the activity's managed-dialog mechanism, which builds the dialog for the
		// DIALOG_DELETE_CONFIRM id.
		this.activity.showDialog(BackupTasksActivity.DIALOG_DELETE_CONFIRM);
	}

}
