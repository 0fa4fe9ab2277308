/*
 * Forwards a dialog's cancel event to the static BrowseDialogHolder.closeDialog with the holder
 * given at construction, ignoring the DialogInterface passed in.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Cancelling takes the same closeDialog path as DismissOnClickListener.
 */
final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
	private BrowseDialogHolder owner;
	DismissOnCancelListener(BrowseDialogHolder holder) {
		this.owner = holder;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		BrowseDialogHolder.closeDialog(owner);
	}
}
