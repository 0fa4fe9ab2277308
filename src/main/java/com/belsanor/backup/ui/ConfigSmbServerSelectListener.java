/*
 * Handles a pick in the SMB hosts list. It stores the chosen item string as the activity's host,
 * stops any running host scan, dismisses and clears the hosts dialog, then starts browsing that
 * host.
 */
package com.belsanor.backup.ui;

import android.view.View;
import android.widget.AdapterView;

final class ConfigSmbServerSelectListener implements
		AdapterView.OnItemClickListener {

	private ConfigSmbActivityQuick activity;

	ConfigSmbServerSelectListener(ConfigSmbActivityQuick activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.host = (String) parent.getItemAtPosition(position);

		if (activity.hostScanner != null) {
			activity.hostScanner.stop();
		}

		activity.hostsDialog.dismiss();
		activity.hostsDialog = null;

		activity.onBrowseClick(null);
	}

}
