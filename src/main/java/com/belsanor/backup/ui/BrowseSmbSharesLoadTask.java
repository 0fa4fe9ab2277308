/*
 * Loads one SMB server's share list off the UI thread and fills the adapter of
 * BrowseSmbSharesActivity. onPreExecute shows progress and clears the adapter, and doInBackground
 * calls loadShares. onPostExecute hides progress, then adds one SmbShareItem per share, opens
 * dialog 1 for credentials, or shows a toast and finishes the activity. loadShares maps exceptions
 * to status codes and closes the transport in finally.
 */
package com.belsanor.backup.ui;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.transport.SmbTransport;
import com.belsanor.backup.transport.Transport;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

/**
 * Lists the shares for one SMB config. status holds the outcome: 0 success, 512 other failure,
 * 513 unknown host, 514 access denied.
 */
final class BrowseSmbSharesLoadTask extends AsyncTask<SmbConfig, Void, BrowseSmbSharesResult> {

    private BrowseSmbSharesActivity activity;

    BrowseSmbSharesLoadTask(BrowseSmbSharesActivity activity) {
        this.activity = activity;
    }

    @Override
    protected BrowseSmbSharesResult doInBackground(SmbConfig... params) {
        return loadShares(params);
    }

    @Override
    protected void onPostExecute(BrowseSmbSharesResult result) {
        activity.showRefreshProgress(false);
        // A null result is handled like a failed connection and closes the activity.
        if (result == null) {
            Toast.makeText(activity.getApplicationContext(),
                    R.string.connect_failed, Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }
        // 514: access denied, asks for credentials
        if (result.status == 514) {
            activity.showDialog(1);
            // Returns without finishing, so the activity stays open for the credentials dialog.
            return;
        }
        // Any other non-zero code closes the activity; only 513 has its own message.
        if (result.status != 0) {
            int resId = R.string.connect_failed;
            // For example, status 513 picks browseactivity_error_unknown_host, while 512 keeps
            // connect_failed.
            switch (result.status) {
            case 513:
                resId = R.string.browseactivity_error_unknown_host;
                break;
            }
            Toast.makeText(activity.getApplicationContext(), resId,
                    Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }
        // items is only filled on success and may be null.
        if (result.items != null) {
            // The unchecked cast relies on loadShares storing an ArrayList of SmbFile.
            for (SmbFile share : (ArrayList<SmbFile>) result.items) {
                activity.sharesAdapter.add(new SmbShareItem(activity, share));
            }
        }
    }

    @Override
    protected void onPreExecute() {
        activity.showRefreshProgress(true);
        // The list is cleared first, so a rerun after the credentials dialog starts empty.
        activity.sharesAdapter.clear();
    }

    private BrowseSmbSharesResult loadShares(SmbConfig... params) {
        BrowseSmbSharesResult loadResult = null;
        // Only the first config is used.
        SmbConfig config = params[0];
        Transport transport = null;
        try {
            // Built inside the try, so a constructor failure is mapped too; transport then stays
            // null and finally skips close.
            transport = new SmbTransport(config);
            transport.checkAvailable();
            ArrayList<SmbFile> list = new ArrayList<SmbFile>();
            ArrayList<FileEntry> result = transport.listFiles();
            // A null listing gives an empty share list, not a failure.
            if (result != null) {
                for (FileEntry entry : result) {
                    // Each entry is wrapped again as an SmbFile built from its path, for
                    // SmbShareItem.
                    list.add(new SmbFile(entry.getPath()));
                }
            }
            return new BrowseSmbSharesResult(this, list);
        } catch (UnknownHostException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
            loadResult = new BrowseSmbSharesResult(this, 513);
        } catch (SmbAuthException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
            loadResult = new BrowseSmbSharesResult(this, 514);
        } catch (IOException ioEx) {
            Log.e("com.belsanor.backup", ioEx.getMessage(), ioEx);
            // An IOException whose message equals the smbtransport_access string, ignoring case,
            // also counts as access denied and leads to the credentials dialog.
            if (ioEx.getMessage() != null && ioEx.getMessage()
                    .equalsIgnoreCase(activity.getString(R.string.smbtransport_access))) {
                loadResult = new BrowseSmbSharesResult(this, 514);
            } else {
                loadResult = new BrowseSmbSharesResult(this, 512);
            }
        } finally {
            // The finally block also runs after the early return on success, so the transport is
            // closed on every path; close errors are only logged.
            if (transport != null) {
                try {
                    transport.close();
                } catch (IOException e) {
                    Log.e("com.belsanor.backup", e.getMessage(), e);
                }
            }
        }
        // Reached only from a catch branch, so loadResult is set; exceptions other than
        // IOException propagate instead.
        return loadResult;
    }
    @Override
    protected void onCancelled() {
        // A cancelled task skips onPostExecute, so progress has to be turned off here.
        activity.showRefreshProgress(false);
    }
}
