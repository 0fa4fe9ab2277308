/*
 * Sends every click, whichever button was pressed, to BrowseDialogHolder.closeDialog for the
 * stored holder.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener {
	private BrowseDialogHolder owner;
	DismissOnClickListener(BrowseDialogHolder holder) {
		this.owner = holder;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		BrowseDialogHolder.closeDialog(owner);
	}
}
