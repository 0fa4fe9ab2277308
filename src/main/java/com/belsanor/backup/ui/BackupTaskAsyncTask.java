/*
 * Saves a backup again on a transport off the UI thread, then shows its title. onPreExecute
 * disables the activity's rename button, and doInBackground runs runBackup on the first
 * BackupMeta. onPostExecute re-enables the button and, when a result came back, writes the title
 * into the backup name view; a null result means the failure was logged.
 */
package com.belsanor.backup.ui;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.util.UiUtils;

final class BackupTaskAsyncTask extends AsyncTask<BackupMeta, Void, BackupMeta> {
	private Transport session;
	private BackupTaskExecuteActivity activity;

	public BackupTaskAsyncTask(final BackupTaskExecuteActivity context, final Transport transport) {
		activity = context;
		session = transport;
	}

	@Override
	protected final BackupMeta doInBackground(BackupMeta... backups) {
		return runBackup(backups);
	}

	@Override
	protected final void onPostExecute(BackupMeta backup) {
		if (backup != null) {
			final String title = UiUtils.getTitleOrUntitled(activity, backup.getName());
			((TextView) activity.findViewById(R.id.backup_info_name)).setText(title);
		}

		activity.renameButton.setEnabled(true);
	}

	@Override
	protected final void onPreExecute() {
		activity.renameButton.setEnabled(false);
	}

	private BackupMeta runBackup(final BackupMeta... backups) {
		BackupMeta result;

		// Only the first argument is used, and calling execute with no arguments throws here,
		// outside the try.
		final BackupMeta backup = backups[0];
		Log.d("com.belsanor.backup", backup.toString());

		// Compression, password and name are read before load, which may overwrite them from the
		// transport; the name is put back after load and the other two go to save.
		final boolean compressed = backup.isCompressed();
		final String password = backup.getPassword();
		final String name = backup.getName();

		try {
			// The order matters: check the transport, go back to the base directory, then enter
			// the backup's directory so that load and save act there.
			session.checkAvailable();
			session.resetDirectory();
			session.changeDirectory(backup.getDir());

			backup.load(session);
			backup.setName(name);
			backup.save(session, compressed, password);

			session.close();

			result = backup;
		} catch (final Exception e) {
			Log.e("com.belsanor.backup", e.getMessage(), e);
			result = null;
		}
		return result;
	}
}
