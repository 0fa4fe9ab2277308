/*
 * Deletes one bucket's directory on a transport in the background and removes it from the
 * activity's list on success. deleteBucket returns the bucket when the delete worked and null on
 * any failure. onPostExecute uses that value to decide whether to drop the row.
 */
package com.belsanor.backup.ui;

import android.os.AsyncTask;
import android.util.Log;

import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.transport.Transport;

import java.io.IOException;

final class BucketDeleteTask extends AsyncTask {
    private BucketsActivity activity;
    private Transport engine;

    public BucketDeleteTask(BucketsActivity activity, Transport transport) {
        this.activity = activity;
        this.engine = transport;
    }

    private BackupMeta deleteBucket(BackupMeta... backup) {
        BackupMeta bucket = backup[0];
        try {
            this.engine.checkAvailable();
            this.engine.resetDirectory();
            if (this.engine.deleteDirectory(bucket.getDir())) {
                this.engine.close();
                return bucket;
            }
            // A false from deleteDirectory becomes an IOException, so it gets the same logging and
            // null return as any other I/O error.
            throw new IOException();
        } catch (IOException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
            return null;
        }
    }

    @Override
    protected final void onPreExecute() {
        this.activity.setRefreshing(true);
    }

    @Override
    protected final void onPostExecute(Object obj) {
        BackupMeta bucket = (BackupMeta) obj;
        this.activity.setRefreshing(false);
        // A null result means the delete failed, and the row stays in the list.
        if (bucket != null) {
            this.activity.bucketAdapter.remove(bucket);
        }
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return deleteBucket((BackupMeta) params[0]);
    }
}
