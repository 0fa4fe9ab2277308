/*
 * Button handler for the restore confirmation dialog. It calls BucketListActivity.startRestore for
 * its activity and keeps no other state.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

final class BucketListRestoreConfirmListener implements DialogInterface.OnClickListener {

    private BucketListActivity activity;

    BucketListRestoreConfirmListener(final BucketListActivity activity) {
        this.activity = activity;
    }

    /**
     * Every button leads to the same restore; the dialog and button id are ignored.
     */
    public final void onClick(final DialogInterface dialog, final int which) {
        BucketListActivity.startRestore(activity);
    }
}
