/*
 * Popup item handler on TransportConfigsActivity. Each instance is bound to one ConfigEntity and
 * one ActionPopup, both fixed at construction.
 */
package com.belsanor.backup.ui;

import android.view.View;

import action.popup.menu.ActionPopup;

import com.belsanor.backup.model.ConfigEntity;

/**
 * Records the chosen config as selectedConfig before dismissing the popup, so the value is set by
 * the time dialog 1 is shown.
 */
final class TransportConfigDeleteClickListener implements View.OnClickListener {

	private TransportConfigsActivity activity;
	private final ConfigEntity transport;
	private final ActionPopup dialog;

	TransportConfigDeleteClickListener(final TransportConfigsActivity _activity, final ConfigEntity _transport,
			final ActionPopup _dialog) {
		this.activity = _activity;
		this.transport = _transport;
		this.dialog = _dialog;
	}

	@Override
	public final void onClick(View v) {
		// TransportConfigViewClickListener writes the same selectedConfig field, so it always
		// holds the config of the item clicked last.
		this.activity.selectedConfig = this.transport;
		this.dialog.dismiss();
		// Dialog 1 goes through the activity's managed-dialog mechanism, which builds it on its
		// first request for that id.
		this.activity.showDialog(1);
	}

}
