/*
 * Dialog button listener that runs the time config activity's static executeBackup, whichever
 * button it is attached to.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

final class ConfigTimeApplyListener implements
		DialogInterface.OnClickListener {

	private ConfigTimeActivity activity;

	ConfigTimeApplyListener(ConfigTimeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ConfigTimeActivity.executeBackup(activity);
	}
}
