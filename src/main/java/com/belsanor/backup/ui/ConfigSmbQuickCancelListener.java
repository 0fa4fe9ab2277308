/*
 * Cancel handler for the host dialog of ConfigSmbActivityQuick. It works directly on the
 * activity's hostScanner and hostsDialog fields.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Cancelling the host dialog stops any running scan and drops the activity's reference to the
 * dialog.
 */
final class ConfigSmbQuickCancelListener implements
		DialogInterface.OnCancelListener {

	private ConfigSmbActivityQuick activity;

	ConfigSmbQuickCancelListener(ConfigSmbActivityQuick activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		/* cancel all tasks */
		if (activity.hostScanner != null) {
			activity.hostScanner.stop();
		}

		activity.hostsDialog.dismiss();
		activity.hostsDialog = null;
	}
}
