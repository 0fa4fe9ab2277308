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
 * Creates a directory on the share, named by the first parameter, without blocking the UI thread.
 */
final class CreateDirectoryTask extends AsyncTask<String, Void, StatusErrorResult> {

	private BrowseActivity activity;

    private final AbstractConfig share;
    private final FileEntry parent;
    private String newName;

	public CreateDirectoryTask(BrowseActivity activity2, AbstractConfig share2, FileEntry parent2) {
        this.activity = activity2;
        this.share = share2;
        this.parent = parent2;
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
			// On success the current directory is reloaded, and the new name and its parent are
			// kept on the activity.
			activity.loadDirectory(activity.currentPath);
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

	private StatusErrorResult createDirectory(String... params) {
		String aFile = params[0];
		// Written in the background and read in onPostExecute; AsyncTask runs these two in order.
		newName = aFile;
		try {
			Transport localCifsSmbTransport = TransportFactory.createTransport(share);
			// The name is checked and created right after resetDirectory, so parent plays no part
			// in the path here.
			localCifsSmbTransport.resetDirectory();
			localCifsSmbTransport.checkAvailable();
			boolean i = localCifsSmbTransport.exists(aFile);
			// An existing name returns code 3 and no creation is tried.
			if (i) {
				return new StatusErrorResult(this, 3, new IOException());
			}
			boolean bool = localCifsSmbTransport.makeDirectory(aFile);
			if (!bool) {
				// A false from makeDirectory is reported as code 2 through the catch below.
				throw new IOException();
			} else {
				localCifsSmbTransport.close();
			}
		} catch (IOException localIOException) {
			Log.e("com.belsanor.backup", localIOException.getMessage(),
					localIOException);
			return new StatusErrorResult(this, 2, localIOException);
		}
		return new StatusErrorResult(this);
	}

}
