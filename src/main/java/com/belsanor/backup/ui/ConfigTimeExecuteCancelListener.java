/*
 * Reacts to a dialog button of ConfigTimeActivity by calling openTasksList; neither the dialog nor
 * the button id is read.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Cancel button: returns to the tasks list; nothing is applied here.
 */
final class ConfigTimeExecuteCancelListener implements
		DialogInterface.OnClickListener {

	private ConfigTimeActivity activity;

	ConfigTimeExecuteCancelListener(ConfigTimeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.openTasksList();
	}
}
