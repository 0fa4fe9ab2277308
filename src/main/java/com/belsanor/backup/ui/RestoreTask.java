/*
 * Runs a restore off the UI thread. doRestore opens the bucket named in the BackupRequest on the
 * activity's transport, loads its BackupMeta, then restores each requested entity in the meta's
 * order and publishes progress after each one. The UI-thread callbacks report start, per-item
 * progress, finish, failure and cancellation back to RestoreActivity. On success, a media-scanner
 * receiver is registered and a scan of external storage is requested before the activity is told
 * the restore finished. The activity reference serves the transport and callbacks; hostActivity
 * serves the meta's context and the applications entity.
 */
package com.belsanor.backup.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.belsanor.backup.entity.ApplicationsEntity;
import com.belsanor.backup.entity.BackupHandler;
import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.request.BackupRequest;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.acra.ErrorReporter;

final class RestoreTask extends AsyncTask<BackupRequest, ProgressTracker, RestoreResult> {

    private RestoreActivity activity;
    private final RestoreActivity hostActivity;

    public RestoreTask(final RestoreActivity activity, final RestoreActivity hostActivity) {
        this.activity = activity;
        this.hostActivity = hostActivity;
    }

    @Override
    protected final RestoreResult doInBackground(final BackupRequest... params) {
        return doRestore(params);
    }

    @Override
    protected final void onProgressUpdate(final ProgressTracker... values) {
        // Only the first tracker is read; each publish call passes exactly one.
        final ProgressTracker tracker = values[0];
        activity.onItemRestored(tracker.getProgress(), tracker.type, tracker.done);
    }

    @Override
    protected final void onPostExecute(final RestoreResult result) {
        // Code 1 means success; any other code is passed to onRestoreFailed with the result's
        // message.
        if (result.code == 1) {
            // The receiver is registered before the scan below is requested, so the scanner start
            // and finish events are not missed.
            final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            intentFilter.addDataScheme("file");
            final MediaScanReceiver mediaScanEventReceiver = new MediaScanReceiver(activity);
            activity.registerReceiver(mediaScanEventReceiver, intentFilter);
            // Requests a scan of the external storage root so restored media files get indexed.
            // The null MIME types and callback leave progress reporting to the receiver registered
            // above.
            MediaScannerConnection.scanFile(activity, new String[] { Environment.getExternalStorageDirectory().getPath() }, null, null);
            // An exception while the activity handles the finished restore is logged and reported
            // instead of crashing the UI thread.
            try {
                activity.onRestoreFinished(result.meta);
            } catch (Exception e) {
                Log.e("com.example.backup", e.getMessage(), e);
                ErrorReporter.getInstance().handleException(e);
            }
        } else {
            activity.onRestoreFailed(result.message);
        }
    }

    @Override
    protected final void onPreExecute() {
        activity.onRestoreStarted();
    }

    @Override
    public final void onCancelled() {
        Log.d("com.example.backup", "RestoreActivity: RestoreTask: onCancelled");
        activity.onRestoreCancelled();
    }

    /**
     * Publishes a tracker's progress for this task; ProgressTracker reports through it.
     */
    final void publish(final ProgressTracker tracker) {
        publishProgress(tracker);
    }

    /**
     * Returns a RestoreResult with the loaded meta on success, or with the exception on any
     * failure, or null when cancelled between entities.
     */
    private RestoreResult doRestore(final BackupRequest... params) {
        final RestoreActivity restoreActivity = hostActivity;

        // Only the first BackupRequest passed to execute is used.
        final BackupRequest request = params[0];
        Log.d("com.example.backup", request.toString());

        final BackupMeta meta = new BackupMeta(restoreActivity);

        // Any failure while reaching the bucket or loading its meta ends the restore here, before
        // any entity is touched.
        try {
            activity.transport.checkAvailable();
            // The transport is first returned to its root, then walks down into basePath (when
            // set) and the bucket.
            activity.transport.resetDirectory();
            if (!TextUtils.isEmpty(request.getBasePath())) {
                activity.transport.changeDirectory(request.getBasePath());
            }
            activity.transport.changeDirectory(request.getBucketName());
            meta.load(activity.transport);
            meta.setDir(request.getBucketName());
            Log.d("com.example.backup", "bucketMeta: " + meta);
        } catch (Exception e) {
            Log.e("com.example.backup", e.getMessage(), e);
            ErrorReporter.getInstance().handleException(e);
            return new RestoreResult(e);
        }

        try {
            for (final BackupHandler bh : meta.getOrderedEntities()) {
                // Cancellation is checked only between entities; an entity that is already
                // restoring runs to its end.
                if (isCancelled()) {
                    Log.d("com.example.backup", "isCancelled");
                    try {
                        activity.transport.close();
                    } catch (IOException e) {
                        Log.e("com.example.backup", e.getMessage(), e);
                    }
                    // A cancelled AsyncTask delivers onCancelled instead of onPostExecute, so this
                    // null result is never read there.
                    return null;
                }

                // Entities whose type is not among the request's items are skipped and publish no
                // progress.
                if (request.getItems().contains(bh.getType())) {
                    // The applications entity is given the host activity and the user's package
                    // selection before it restores.
                    if (bh instanceof ApplicationsEntity) {
                        ((ApplicationsEntity) bh).setActivity(hostActivity);
                        ((ApplicationsEntity) bh).setSelectedNames(request.getSelectedNames());
                    }
                    final ProgressTracker tracker = new ProgressTracker(this, bh, activity.transport, meta.isCompressed(),
                            request.getPassword());
                    try {
                        final String name = bh.getName();

                        // The directory is reset for each entity because the previous iteration
                        // changed into that entity's own subdirectory.
                        activity.transport.resetDirectory();
                        if (!TextUtils.isEmpty(request.getBasePath())) {
                            activity.transport.changeDirectory(request.getBasePath());
                        }
                        activity.transport.changeDirectory(request.getBucketName());
                        activity.transport.changeDirectory(name);
                        bh.restore(activity.transport, meta.isCompressed(), request.getPassword(), tracker, meta,
                                null);
                        // Publishes the tracker once more after the entity finishes, so the UI
                        // receives its final state.
                        publishProgress(tracker);
                    } catch (SocketTimeoutException e) {
                        ErrorReporter.getInstance().handleException(e);
                        return new RestoreResult(new Exception("Socket Timeout Exception"));
                    } catch (Exception e) {
                        ErrorReporter.getInstance().handleException(e);
                        Log.e("com.example.backup", e.getMessage(), e);
                        return new RestoreResult(e);
                    }
                }
            }
        } catch (final OutOfMemoryError e) {
            ErrorReporter.getInstance().handleException(e);
            return new RestoreResult(new Exception("Out Of Memory"));
        } catch (Exception e) {
            ErrorReporter.getInstance().handleException(e);
            Log.e("com.example.backup", e.getMessage(), e);
            return new RestoreResult(e);
        }

        return new RestoreResult(meta);
    }
}
