/*
 * Wraps the browse activity so a caller can close the dialog it shows under id 2.
 */
package com.belsanor.backup.ui;

final class BrowseDialogHolder {

	final BrowseActivity activity;

	BrowseDialogHolder(final BrowseActivity activity) {
		this.activity = activity;
	}

	static void closeDialog(final BrowseDialogHolder holder) {
		holder.activity.dismissDialog(2);
	}

}
