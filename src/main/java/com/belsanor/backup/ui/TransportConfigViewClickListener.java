/*
 * Popup item handler on TransportConfigsActivity. Each instance is bound to one ConfigEntity and
 * one ActionPopup, both fixed at construction.
 */
package com.belsanor.backup.ui;

import android.view.View;

import action.popup.menu.ActionPopup;

import com.belsanor.backup.model.ConfigEntity;

/**
 * Popup item handler. It records the chosen config as selectedConfig before dismissing the popup
 * and opening the bucket list of that config.
 */
final class TransportConfigViewClickListener implements View.OnClickListener {

	private TransportConfigsActivity activity;
	private final ConfigEntity transport;
	private final ActionPopup dialog;

	TransportConfigViewClickListener(final TransportConfigsActivity _activity,
			final ConfigEntity _transport, final ActionPopup _dialog) {
		this.activity = _activity;
		this.transport = _transport;
		this.dialog = _dialog;
	}

	@Override
	public final void onClick(View v) {
		// Shares the selectedConfig field with TransportConfigDeleteClickListener, so later
		// dialogs act on this config.
		this.activity.selectedConfig = this.transport;
		this.dialog.dismiss();
		// The config is also passed directly, so openBuckets does not depend on the field.
		this.activity.openBuckets(this.transport);
	}

}
