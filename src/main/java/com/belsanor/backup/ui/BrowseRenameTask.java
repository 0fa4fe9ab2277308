/*
 * An untyped AsyncTask. doInBackground opens a transport from the config, moves into parent when
 * one is set, renames the old folder name to the new one and closes the transport. onPostExecute
 * then turns progress off and either reloads currentPath or shows the result's message in a toast.
 * Only IOException is handled. It becomes a WorkerErrorResult that carries the exception, or the
 * smb_high_level message when the activity's atSmbRoot flag is set.
 */
package com.belsanor.backup.ui;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.transport.TransportFactory;

import java.io.IOException;

/**
 * Renames a remote folder in the background. The activity is marked busy from onPreExecute until
 * onPostExecute.
 */
final class BrowseRenameTask extends AsyncTask {
	/**
	 * Used on the UI thread in onPreExecute and onPostExecute. In doInBackground it is only used
	 * to read and clear atSmbRoot and to load a string.
	 */
	private BrowseActivity activity;
	private final AbstractConfig connectionConfig;
	private final FileEntry  parent;

	public BrowseRenameTask(final BrowseActivity activity, final AbstractConfig connectionconfig, final FileEntry _parent) {
		this.activity = activity;
		this.connectionConfig = connectionconfig;
		this.parent = _parent;
	}

	@Override
	protected final void onPostExecute(final Object result) {
		// result is not null here, because renameFolder assigns it on both the success and the
		// IOException path.
		final WorkerErrorResult connectionResult = (WorkerErrorResult) result;
		this.activity.showRefreshProgress(false);
		// Code 1 reopens the activity's current folder to show the rename. Any other code shows
		// the result message.
		if (connectionResult.code != 1) {
			Toast.makeText(this.activity.getApplicationContext(), connectionResult.message, Toast.LENGTH_LONG).show();
		} else {
			this.activity.loadDirectory(this.activity.currentPath);
		}
	}

	@Override
	protected final Object doInBackground(final Object... params) {
		// params must be Strings, with the old folder name first and the new name second.
		return this.renameFolder((String) params[0], (String) params[1]);
	}

	private WorkerErrorResult renameFolder(final String... names) {
		final String oldFolderName = names[0];
		final String newFolderName = names[1];

		WorkerErrorResult result = null;

		try {

			final Transport transport = TransportFactory
					.createTransport(this.connectionConfig);
			transport.checkAvailable();
			// If parent is set, the transport moves to that entry first, so the rename happens
			// inside it.
			if (this.parent != null) {
				transport.changeToEntry(this.parent);
			}
			transport.renameDirectory(oldFolderName, newFolderName);
			// close
			transport.close();

			result = new WorkerErrorResult(this);

		} catch (IOException _ex) {
			Log.e("com.belsanor.backup", _ex.getMessage(), _ex);

			// If the high SMB level is active, the level is lowered and the user sees the
			// smb_high_level message instead of the raw I/O error.
			if (this.activity.atSmbRoot) {
				// Clearing the flag means a second failure of the same kind shows the raw I/O
				// message instead.
				this.activity.atSmbRoot = false;
				final Exception _exc = new Exception(
						this.activity.getResources().
								getString(R.string.smb_high_level));

				result = new WorkerErrorResult(this, _exc);
			} else {
				result = new WorkerErrorResult(this, _ex);
			}

		}

		return result;
	}

	@Override
	protected final void onPreExecute() {
		this.activity.showRefreshProgress(true);
	}

}
