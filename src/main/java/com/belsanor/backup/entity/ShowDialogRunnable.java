package com.belsanor.backup.entity;

import android.app.AlertDialog;

/** Creates the install dialog from its builder and shows it. */
final class ShowDialogRunnable implements Runnable {
	private ApkInstallPrompt owner;
	private final AlertDialog.Builder builder;

	/** Constructor of a new runnable object.
	 * 
	 * @param owner an instance of {@link ApkInstallPrompt} object with which
	 * this runnable is associated.
	 * @param builder an instance of dialog builder that's ready to be shown.
	 */
	ShowDialogRunnable(ApkInstallPrompt owner, AlertDialog.Builder builder) {
		super();
		
		this.owner = owner;
		this.builder = builder;
	}

	/**
	 * The created dialog is stored on the owner before it is shown, so the owner keeps a reference
	 * to the dialog on screen.
	 */
	@Override
	public final void run() {
		// Create the dialog and show it
		owner.dialog = this.builder.create();
		owner.dialog.show();
	}
}
