/*
 * Confirmation button handler that deletes the folder currently selected in the browse activity,
 * which it reaches through a BrowseDialogHolder.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

final class DeleteSelectedFolderListener implements DialogInterface.OnClickListener {
	private BrowseDialogHolder owner;
	DeleteSelectedFolderListener(BrowseDialogHolder holder) {
		this.owner = holder;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no selected item the click does nothing and deleteFolder is not called.
		if (owner.activity.selectedPath != null) {
			owner.activity.deleteFolder(owner.activity.selectedPath);
		}
	}
}
