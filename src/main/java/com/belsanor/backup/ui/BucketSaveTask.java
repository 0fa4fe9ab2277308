/*
 * Writes a bucket's metadata into its directory through a transport off the UI thread, then reacts
 * to the outcome on the UI thread. runInBackground delegates to saveBucket. saveBucket opens a
 * transport from the connection config, moves into the bucket's directory under the optional
 * parent and saves the BackupMeta with its own compression and password settings. It folds every
 * outcome into a StatusResult code, which dismissOnResult turns into a toast or, on success, a
 * reload of the bucket list under the same parent.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.transport.TransportFactory;
import com.belsanor.backup.util.ProgressDialogParams;
import com.belsanor.backup.util.ProgressDialogTask;

import java.io.IOException;

/**
 * Background task that opens a transport, moves to the target folder and saves one BackupMeta
 * there. It then reports a StatusResult to the activity.
 */
final class BucketSaveTask extends ProgressDialogTask {

	/**
	 * Settings a new transport is created from on every save.
	 */
	private AbstractConfig connectionConfig;

	/**
	 * Folder that holds the bucket. When null, the transport's reset directory is used. After a
	 * successful save, the list under this folder is reloaded.
	 */
	private FileEntry parent;

	public BucketSaveTask(final BucketListActivity activity, final ProgressDialogParams dialogParams,
			final AbstractConfig connectionConfig, final FileEntry _parent) {
		super(activity, dialogParams);
		this.connectionConfig = connectionConfig;
		this.parent = _parent;
	}

	@Override
	protected final void dismissOnResult(final Context context, final Object result) {

		// context must be a BucketListActivity, otherwise this cast throws ClassCastException.
		final BucketListActivity activity = (BucketListActivity) context;
		final StatusResult saveResult = (StatusResult) result;
		// The parent's result handling runs before any toast or bucket load below.
		super.dismissOnResult(activity, saveResult);

		// A null result shows a generic failure. Code 4 means unknown host and code 3 means
		// authentication failure. Any other code except 1 shows the result's own message, and only
		// code 1 starts the load.
		if (saveResult == null) {
			Toast.makeText(activity, R.string.connect_failed,
					Toast.LENGTH_LONG).show();
		} else if (saveResult.code == 4) {
			Toast.makeText(activity, R.string.browseactivity_error_unknown_host,
					Toast.LENGTH_LONG).show();
		} else if (saveResult.code == 3) {
			Toast.makeText(activity, R.string.smb_error_auth,
					Toast.LENGTH_LONG).show();
		} else if (saveResult.code != 1) {
			Toast.makeText(activity, saveResult.message,
					Toast.LENGTH_LONG).show();
		} else {
			activity.startBucketLoad(this.parent);
		}
	}

	@Override
	protected final Object runInBackground(final Object context,
			final Object... params) {
		// params must hold at least one BackupMeta. Only the first one is used.
		return this.saveBucket((BucketListActivity) context, (BackupMeta) params[0]);
	}

	private StatusResult saveBucket(final BucketListActivity activity, final BackupMeta... params) {

		final BackupMeta bucket = params[0];
		Transport transport = null;
		StatusResult result = null;

		try {
			transport = TransportFactory.createTransport(this.connectionConfig);
			// A null transport is turned into an IOException so it takes the same failure path as
			// a connection error.
			if (transport == null) {
				throw new IOException();
			}
			transport.checkAvailable();
			// From the reset directory, the optional base path is entered before the meta's
			// folder, so that folder is resolved relative to it.
			transport.resetDirectory();
			if (this.parent != null) {
				transport.changeDirectory(this.parent.getPath());
			}
			transport.changeDirectory(bucket.getDir());

			// Compression and password are taken from the meta itself, so the saved data follows
			// the bucket's own settings.
			bucket.save(transport, bucket.isCompressed(), bucket.getPassword());

			// Closing happens inside the try, so a close failure after a successful save is
			// reported as an error, not as code 1.
			transport.close();
			result = new StatusResult(1);
		} catch (Exception e) {
			Log.e("com.belsanor.backup", e.getMessage(), e);
			// The transport is closed on a best-effort basis before the error is classified.
			if (transport != null) {
				try {
					transport.close();
				} catch (IOException e1) {
					// can't do anything
				}
			}
			// AUTHENTICATION
			if (e.getMessage() != null &&
					e.getMessage().equalsIgnoreCase(
							activity.getString(R.string.smbtransport_access))) {
				// The message is matched, ignoring case, against the localized access string and
				// mapped to code 3. Any other exception is wrapped as is.
				result = new StatusResult(3);
			} else {
				result = new StatusResult(e);
			}
		}
		return result;
	}
}
