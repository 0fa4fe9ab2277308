/*
 * Handles a dialog button by deleting the activity's currently selected config, whichever button
 * was pressed, since which is never checked.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

final class TransportConfigsDialogClickListener implements
		DialogInterface.OnClickListener {

	private TransportConfigsActivity activity;

	TransportConfigsDialogClickListener(final TransportConfigsActivity _activity) {
		this.activity = _activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		TransportConfigsActivity.deleteSelectedConfig(this.activity);
	}

}
