/*
 * Click listener that opens the SMB hosts dialog on the quick config screen through the activity's
 * static showHostsDialog.
 */
package com.belsanor.backup.ui;

import android.view.View;

final class ConfigSmbRefreshClickListener implements
		View.OnClickListener {

	private ConfigSmbActivityQuick activity;

	ConfigSmbRefreshClickListener(ConfigSmbActivityQuick activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		ConfigSmbActivityQuick.showHostsDialog(activity);
	}
}
