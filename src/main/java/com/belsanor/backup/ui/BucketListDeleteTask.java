/*
 * Deletes one backup bucket's directory through a transport in the background and reports the
 * outcome on the UI thread. runInBackground creates a transport from the config, moves under the
 * parent folder and deletes the bucket's directory. It folds every IOException into an
 * ErrorResult: code 1 for success, code 3 for access denied, or the exception itself.
 * dismissOnResult takes that ErrorResult, shows a toast for each kind of failure, and on success
 * reloads the bucket list under the same parent.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.ProgressDialogParams;
import com.belsanor.backup.util.ProgressDialogTask;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.transport.Transport;
import com.belsanor.backup.transport.TransportFactory;

import java.io.IOException;

/**
 * Deletes the bucket's directory under parent. Only after success does it call startBucketLoad.
 */
final class BucketListDeleteTask extends ProgressDialogTask {

    /**
     * Connection settings; a new transport is created from them on every run.
     */
    private AbstractConfig config;
    /**
     * Folder that holds the bucket directories. When null, the transport's reset directory is
     * used. After a successful delete, the list under this folder is reloaded.
     */
    private FileEntry parent;

    public BucketListDeleteTask(BucketListActivity activity, ProgressDialogParams dialogParams,
            AbstractConfig config, FileEntry file) {
        super(activity, dialogParams);
        this.config = config;
        this.parent = file;
    }

    @Override
    protected void dismissOnResult(Context ctx, Object dialogResult) {
        // ctx must be the BucketListActivity, otherwise this cast throws ClassCastException.
        BucketListActivity activity = (BucketListActivity) ctx;
        ErrorResult result = (ErrorResult) dialogResult;

        // The base class dismisses first, before any toast is shown.
        super.dismissOnResult(activity, result);
        // A null result gets the generic connect-failed toast.
        if (result == null) {
            Toast.makeText(activity, R.string.connect_failed,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // 4: unknown host
        if (result.code == 4) {
            Toast.makeText(activity,
                    R.string.browseactivity_error_unknown_host,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // 3: access denied
        if (result.code == 3) {
            Toast.makeText(activity, R.string.smb_error_auth,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // 1: success
        if (result.code != 1) {
            // Any other code, including a result built from an exception, shows the result's own
            // message.
            Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show();
            return;
        }
        // Reloading the same parent refreshes the list so the deleted bucket no longer appears.
        activity.startBucketLoad(parent);
    }

    @Override
    protected Object runInBackground(Object target, Object... params) {
        // The activity is needed only to read the localized access string in the catch block.
        BucketListActivity activity = (BucketListActivity) target;
        // Only the first BackupMeta is used.
        BackupMeta bucket = (BackupMeta) params[0];
        Transport transport = null;
        try {
            transport = TransportFactory.createTransport(config);
            if (transport != null) {
                // A failed availability check throws IOException and is reported just like a
                // failed delete.
                transport.checkAvailable();
                // The path is built from the reset point: parent's path if one is given, then the
                // bucket's directory.
                transport.resetDirectory();
                if (parent != null) {
                    transport.changeDirectory(parent.getPath());
                }
                // getDir is resolved relative to the directory set above.
                boolean result = transport.deleteDirectory(bucket.getDir());
                if (!result) {
                    // A false delete and a null transport both go through the IOException path
                    // below.
                    throw new IOException();
                }
                // Closing happens inside the try, so a close failure after a successful delete is
                // still reported as an error.
                transport.close();
            } else {
                throw new IOException();
            }
        } catch (IOException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
            if (transport != null) {
                try {
                    transport.close();
                } catch (IOException ioEx) {
                    // ignored, the original error is reported
                }
            }
            // A message equal to the smbtransport_access string, ignoring case, maps to code 3.
            // Any other message is carried in the result.
            if (e.getMessage() != null && e.getMessage()
                    .equalsIgnoreCase(activity.getString(R.string.smbtransport_access))) {
                return new ErrorResult(3);
            } else {
                return new ErrorResult(e);
            }
        }
        // Reached only when both the delete and the close succeeded.
        return new ErrorResult(1);
    }
}
