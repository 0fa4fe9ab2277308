package com.belsanor.backup.ui;

import android.os.AsyncTask;
import android.util.Log;

import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.transport.Transport;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Saves one bucket through the transport off the UI thread, then reloads the bucket list.
 */
final class BucketBackupTask extends AsyncTask {
    private BucketsActivity activity;
    private Transport engine;

    public BucketBackupTask(BucketsActivity activity, Transport transport) {
        this.activity = activity;
        this.engine = transport;
    }

    /**
     * Only the first bucket passed is used. I/O errors and parser configuration errors both yield
     * false.
     */
    private Boolean a(BackupMeta... backup) {
        BackupMeta bucket = backup[0];
        try {
            this.engine.checkAvailable();
            // Go back to the transport's base directory before entering the bucket's folder.
            this.engine.resetDirectory();
            this.engine.changeDirectory(bucket.getDir());
            bucket.save(this.engine, bucket.isCompressed(), bucket.getPassword());
            this.engine.close();
            return true;
        } catch (IOException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
            return false;
        } catch (ParserConfigurationException e2) {
            Log.e("com.belsanor.backup", e2.getMessage(), e2);
            return false;
        }
    }

    @Override
    protected final void onPreExecute() {
        BucketsActivity.setBusy(this.activity, true);
    }

    @Override
    protected final void onPostExecute(Object obj) {
        BucketsActivity.setBusy(this.activity, false);
        // Reloads whatever the result, so the list also reflects a save that failed.
        this.activity.loadBuckets();
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return a((BackupMeta[]) params);
    }
}
