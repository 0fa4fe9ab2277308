/*
 * Saves one backup bucket through a transport, off the UI thread. onPreExecute turns the
 * activity's refresh indicator on, and doInBackground passes the first parameter to saveBucket.
 * onPostExecute turns the indicator off and reloads the bucket list.
 */
package com.belsanor.backup.ui;

import android.os.AsyncTask;
import android.util.Log;

import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.transport.Transport;

import java.io.IOException;

final class BucketBackupTask extends AsyncTask {
    private BucketsActivity activity;
    private Transport engine;

    public BucketBackupTask(BucketsActivity activity, Transport transport) {
        this.activity = activity;
        this.engine = transport;
    }

    /**
     * Only the first bucket passed is used. An I/O error yields false.
     */
    private Boolean saveBucket(BackupMeta... backup) {
        BackupMeta bucket = backup[0];
        try {
            this.engine.checkAvailable();
            // The directory is reset before the bucket's own directory is entered, and the save
            // then runs inside it.
            this.engine.resetDirectory();
            this.engine.changeDirectory(bucket.getDir());
            bucket.save(this.engine, bucket.isCompressed(), bucket.getPassword());
            this.engine.close();
            return true;
        } catch (IOException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
            return false;
        }
    }

    @Override
    protected final void onPreExecute() {
        this.activity.setRefreshing(true);
    }

    @Override
    protected final void onPostExecute(Object obj) {
        this.activity.setRefreshing(false);
        // The Boolean from saveBucket is ignored, so the list is reloaded after a failed save as
        // well as after a good one.
        this.activity.loadBuckets();
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return saveBucket((BackupMeta) params[0]);
    }
}
