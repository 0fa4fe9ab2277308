package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Cancelling takes the same access$300 path as DismissOnClickListener.
 */
final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
	private BrowseDialogHolder owner;
	DismissOnCancelListener(BrowseDialogHolder holder) {
		this.owner = holder;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		BrowseDialogHolder.access$300(owner);
	}
}
