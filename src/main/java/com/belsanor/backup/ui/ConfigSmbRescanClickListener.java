/*
 * Click listener that shows the SMB hosts dialog for the quick config activity through its static
 * showHostsDialog.
 */
package com.belsanor.backup.ui;

import android.view.View;

final class ConfigSmbRescanClickListener implements
		View.OnClickListener {

	private ConfigSmbActivityQuick activity;

	ConfigSmbRescanClickListener(ConfigSmbActivityQuick activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		ConfigSmbActivityQuick.showHostsDialog(activity);
	}
}
