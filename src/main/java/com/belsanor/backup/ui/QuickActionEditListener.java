/*
 * Click handler for one item of a QuickActionWindow shown on BackupTasksActivity. The clicked view
 * is ignored.
 */
package com.belsanor.backup.ui;

import android.view.View;

import lib.widget.quickaction.QuickActionWindow;

/**
 * Popup item handler. It dismisses the popup and edits the selected task.
 */
final class QuickActionEditListener implements View.OnClickListener {

	private BackupTasksActivity activity;
	private final QuickActionWindow dialog;

	QuickActionEditListener(final BackupTasksActivity _activity, final QuickActionWindow _dialog) {
		this.activity = _activity;
		this.dialog = _dialog;
	}

	@Override
	public final void onClick(View v) {
		// The popup is closed first, then the activity's edit flow starts.
		this.dialog.dismiss();
		this.activity.openEdit();
	}

}
