package com.belsanor.backup.entity;

import android.content.DialogInterface;

/** Click listener that skips the current APK and prompts for the next one. */
final class NextDialogClickListener implements DialogInterface.OnClickListener {
	private ApkInstallPrompt owner;

	/** Constructor of a new listener.
	 * 
	 * @param owner an instance of {@link ApkInstallPrompt} object with which
	 * this listener is associated. */
	NextDialogClickListener(ApkInstallPrompt owner) {
		super();

		this.owner = owner;
	}
	
	/**
	 * Skips the APK at the head of the shared list. If more remain, it opens a fresh prompt for
	 * the next one, so the list shrinks by one per click.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
					
		if (owner.apkNames.size() > 0) {
			// Remove current APK from the list - only planned
			// installations will remain here
			owner.apkNames.remove(0);

			if (owner.apkNames.size() > 0) {
				final ApkInstallPrompt prompt =
					new ApkInstallPrompt(owner.handler, owner.apkNames);

				prompt.showInstallPrompt();
			}
		}
	}
}
