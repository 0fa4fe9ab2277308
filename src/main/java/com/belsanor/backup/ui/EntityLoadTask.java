/*
 * Background loader for the contents of one backup bucket. onPreExecute clears the adapter and
 * shows the wait state. loadBuckets then, on the worker thread, moves the activity's storage into
 * the bucket directory, reads the BackupMeta and loads each applications entity from its
 * subfolder. onPostExecute ends the refresh, adds every entity except audio alarms to the adapter,
 * rebuilds the package list and updates the check states. Storage is shared with the activity, so
 * its current directory is left inside the bucket after a load.
 */
package com.belsanor.backup.ui;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.belsanor.backup.entity.ApplicationsEntity;
import com.belsanor.backup.entity.ApkFileEntity;
import com.belsanor.backup.entity.BackupHandler;
import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.request.BackupRequest;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Loads the backup metadata for one request off the UI thread, then fills the activity's adapter
 * and package list from it. A null result means storage or metadata could not be read.
 */
final class EntityLoadTask extends AsyncTask<BackupRequest, Void, BackupMeta> {

	private BucketEntityListActivity activity;

	EntityLoadTask(BucketEntityListActivity activity) {
		this.activity = activity;
	}

	@Override
	protected BackupMeta doInBackground(BackupRequest... backupRequest) {
		return loadBuckets(backupRequest);
	}

	@Override
	protected void onPostExecute(BackupMeta bundle) {
		// The wait text is swapped for the empty-list text on every finish, so a failed load shows
		// the empty message.
		TextView tv = (TextView) activity.getListView().getEmptyView();
		tv.setText(R.string.bucket_entity_list_empty);
		BucketEntityListActivity.setRefreshing(activity, false);
		// Both refresh indicators are cleared even when the load failed.
		activity.setProgressBarIndeterminateVisibility(false);
		if (bundle != null) {
			// selectionDirty follows whether the loaded backup used a custom location.
			activity.selectionDirty = bundle.isCustomLocation();
			// The package list is rebuilt on each load; the adapter was already cleared in
			// onPreExecute.
			activity.packages.clear();
			for (BackupHandler handler : (ArrayList<BackupHandler>) bundle.getOrderedEntities()) {
				// audio alarm entities are not listed
				if (!handler.getType().equals(EntityType.AUDIO_ALARM)) {
					activity.adapter.add(handler);
				} else {
					// An audio alarm entity gets no row; instead markNeedsRefresh is called on the
					// activity.
					BucketEntityListActivity.markNeedsRefresh(activity);
				}
				// Packages are collected from every ApplicationsEntity, whether or not it was
				// added to the adapter.
				if (handler instanceof ApplicationsEntity) {
					ArrayList<ApkFileEntity> applications = (ArrayList<ApkFileEntity>) ((ApplicationsEntity) handler)
							.getApplications(activity);
					for (ApkFileEntity item : applications) {
						activity.packages.add(item.getData());
					}
				}
			}
			// Check states are updated only after the adapter and the package list are complete.
			activity.updateCheckState();
		}
	}

	@Override
	protected void onPreExecute() {
		BucketEntityListActivity.setRefreshing(activity, true);
		activity.setProgressBarIndeterminateVisibility(true);
		TextView tv = (TextView) activity.getListView().getEmptyView();
		tv.setText(R.string.txt_wait);
		activity.adapter.clear();
	}

	private BackupMeta loadBuckets(BackupRequest... params) {
		BackupMeta backup = null;
		BucketEntityListActivity tmp = activity;
		// Only the first request is used; any extra ones are ignored.
		BackupRequest backupRequest = params[0];
		try {
			// Availability is checked first, so an unreachable storage fails before any directory
			// change.
			activity.storage.checkAvailable();
			// The path is rebuilt from the reset point: the base path if it is non-empty, then the
			// backup name.
			activity.storage.resetDirectory();
			if (!TextUtils.isEmpty(backupRequest.getBasePath())) {
				activity.storage.changeDirectory(backupRequest.getBasePath());
			}
			activity.storage.changeDirectory(backupRequest.getBucketName());
		} catch (IOException ignore) {
			// Any storage failure yields null, which onPostExecute treats as nothing to list.
			return backup;
		}
		// The meta is built only once storage points at the bucket, so load reads from that
		// directory.
		backup = new BackupMeta(tmp);
		try {
			backup.load(activity.storage);
		} catch (IOException e) {
			Log.e("com.belsanor.backup", e.getMessage(), e);
			backup = null;
			return backup;
		} catch (ParserConfigurationException e) {
			Log.e("com.belsanor.backup", e.getMessage(), e);
			backup = null;
			return backup;
		}
		// The directory name is taken from the request, not from the loaded metadata.
		backup.setDir(backupRequest.getBucketName());
		for (BackupHandler handler : (ArrayList<BackupHandler>) backup.getOrderedEntities()) {
			if (handler instanceof ApplicationsEntity) {
				// load Applications data into memory
				ApplicationsEntity entity = (ApplicationsEntity) handler;
				try {
					String type = handler.getName();
					// Each applications entity is read from a subdirectory named by getName();
					// goToParent returns to the backup directory for the next entity.
					activity.storage.changeDirectory(type);
					// The entity data is read with the bucket's compression flag and the request's
					// password.
					entity.loadEntities(activity.storage,
							backup.isCompressed(), backupRequest.getPassword());
					activity.storage.goToParent();
				} catch (IOException e) {
					// A failed applications entity is only logged; the other entities still load
					// and the meta is still returned.
					Log.e("com.belsanor.backup", e.getMessage(), e);
				} catch (NullPointerException e) {
					Log.e("com.belsanor.backup", e.getMessage(), e);
				}
			}
		}
		return backup;
	}
}
