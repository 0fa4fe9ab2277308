/*
 * Takes a name chosen in an input widget and passes it, trimmed, to the backup execution activity
 * so the backup is renamed.
 */
package com.belsanor.backup.ui;

import android.text.TextUtils;

import com.belsanor.backup.widget.NameCallback;

final class BackupTaskExecuteInputListener implements NameCallback {

	private BackupTaskExecuteActivity activity;

	BackupTaskExecuteInputListener(final BackupTaskExecuteActivity _activity) {
		this.activity = _activity;
	}

	@Override
	public final void onNameChosen(final String desc) {
		// Null or empty input is ignored, but whitespace-only input passes this check and reaches
		// renameBackup as an empty string after trimming.
		if (!TextUtils.isEmpty(desc)) {
			this.activity.renameBackup(desc.trim());
		}
	}

}
