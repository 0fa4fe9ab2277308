package com.belsanor.backup.entity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.belsanor.backup.pro.R;

/** Click listener that installs the current APK and prompts for the next one. */
final class InstallApkClickListener implements DialogInterface.OnClickListener {
	private ApkInstallPrompt owner;
	
	/** Constructor of a new listener.
	 * 
	 * @param owner an instance of {@link ApkInstallPrompt} object with which
	 * this listener is associated. */
	InstallApkClickListener(ApkInstallPrompt owner) {
		super();
		
		this.owner = owner;
	}
	
	/**
	 * The head APK is removed, and the next prompt opens before this one is installed, so the
	 * chain of prompts continues even if this install fails.
	 */
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();

		if (this.owner.apkNames.size() > 0) {
			final String apkName = (String) this.owner.apkNames.get(0);

			// Remove current APK from the list - only planned
			// installations will remain here
			this.owner.apkNames.remove(0);

			if (this.owner.apkNames.size() > 0) {
				final ApkInstallPrompt prompt =
					new ApkInstallPrompt(this.owner.handler, this.owner.apkNames);
				prompt.showInstallPrompt();
			}

			// Check the archive, then hand it to the system installer
			try {
				// getPackageArchiveInfo returns null for a file that cannot be parsed as a
				// package. That case is reported as a corrupted file.
				if (this.owner.handler.context.getPackageManager().getPackageArchiveInfo(apkName, 0) == null) {
					throw new Exception(this.owner.handler.context.getString(R.string.restoreactivity_file_corrupted));
				}

				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + apkName), "application/vnd.android.package-archive");
				// Starting an activity from a context that is not an Activity requires
				// FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.owner.handler.context.startActivity(intent);
			} catch (Exception ex) {
				// Any failure is logged and shown as a short toast. Nothing is rethrown to the
				// dialog.
				Log.e("com.belsanor.backup", "Installation failed", ex);
				final String message = this.owner.handler.context.getString(R.string.restoreactivity_installation_failed);
				Toast.makeText(this.owner.handler.context, message, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
