package com.belsanor.backup.entity;

import android.content.DialogInterface;

/** Cancel listener for the install dialog. */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
	private ApkInstallPrompt owner;

	/** Constructor of a new listener.
	 * 
	 * @param owner an instance of {@link ApkInstallPrompt} object with which
	 * this listener is associated. */
	DialogCancelListener(ApkInstallPrompt owner) {
		super();
		
		this.owner = owner;
	}
	
	/**
	 * Cancelling only dismisses the dialog. The APK list is left as is, and no further prompt
	 * opens.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}
}
