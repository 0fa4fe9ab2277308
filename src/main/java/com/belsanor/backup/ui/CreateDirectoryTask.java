/*
 * Creates a directory with the name given as the first parameter through a transport built from
 * the share, while BrowseActivity shows progress. An existing name yields code 3 and an I/O
 * failure yields code 2. On code 1 the activity reloads its current path and records the new name
 * and parent, and any other code shows a generic error toast.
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

final class CreateDirectoryTask extends AsyncTask<String, Void, StatusErrorResult> {

	private BrowseActivity activity;

    private final AbstractConfig share;
    private final FileEntry parent;
    private String newName;

	public CreateDirectoryTask(BrowseActivity activity, AbstractConfig share, FileEntry parent) {
        this.activity = activity;
        this.share = share;
        this.parent = parent;
	}

    @Override
    protected StatusErrorResult doInBackground(String... params) {
        return createDirectory(params);
    }

    @Override
    protected void onPostExecute(StatusErrorResult result) {
       activity.showRefreshProgress(false);
		// 1: created, 3: already exists
		if (result.code == 1) {
			activity.loadDirectory(activity.currentPath);
			// Name and parent are stored after the reload has started; the parent is only handed
			// back here and plays no part in the path used for creation.
			activity.createdDirName = newName;
			activity.createdDirParent = parent;
		} else if (result.code == 3) {
			Toast.makeText(activity.getApplicationContext(), R.string.error_directory_isexist, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(activity.getApplicationContext(), R.string.error_directory_create_unable, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPreExecute() {
		activity.showRefreshProgress(true);
	}

	/**
	 * At least one parameter is required; params[0] is read without a check.
	 */
	private StatusErrorResult createDirectory(String... params) {
		String dirName = params[0];
		newName = dirName;
		try {
			Transport transport = TransportFactory.createTransport(share);
			transport.resetDirectory();
			transport.checkAvailable();
			// The name is checked before creating, so an existing directory gives its own message
			// rather than the generic failure.
			boolean exists = transport.exists(dirName);
			if (exists) {
				return new StatusErrorResult(this, 3, new IOException());
			}
			boolean created = transport.makeDirectory(dirName);
			// A false result from makeDirectory becomes an IOException, so it reports code 2 like
			// any other transport failure.
			if (!created) {
				throw new IOException();
			} else {
				transport.close();
			}
		} catch (IOException e) {
			Log.e("com.belsanor.backup", e.getMessage(),
					e);
			return new StatusErrorResult(this, 2, e);
		}
		return new StatusErrorResult(this);
	}

}
