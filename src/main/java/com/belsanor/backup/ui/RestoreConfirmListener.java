/*
 * Dialog click listener that starts BucketsActivity's restore.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

final class RestoreConfirmListener implements DialogInterface.OnClickListener {

    private BucketsActivity activity;

    RestoreConfirmListener(final BucketsActivity activity) {
        this.activity = activity;
    }

    /**
     * Every button leads to the restore; the dialog and button id are ignored.
     */
    public final void onClick(final DialogInterface dialog, final int which) {
        // Dialog button callbacks run on the UI thread, so startRestore is called on that thread.
        activity.startRestore();
    }
}
