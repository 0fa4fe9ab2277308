/*
 * Holds the browse activity and the ActionPopup the click came from. A click closes the popup
 * before calling showDialog(2), so the popup is already gone when the dialog appears.
 */
package com.belsanor.backup.ui;

import android.view.View;

import action.popup.menu.ActionPopup;

/**
 * Dismisses the popup first and then shows dialog 2 of the browse activity.
 */
final class BrowseDeleteActionClickListener implements View.OnClickListener {

	private BrowseActivity activity;
	private final ActionPopup dialog;

	BrowseDeleteActionClickListener(final BrowseActivity _activity, final ActionPopup _dialog) {
		this.activity = _activity;
		this.dialog = _dialog;
	}

	@Override
	public final void onClick(View v) {
		this.dialog.dismiss();
		this.activity.showDialog(2);
	}

}
