/*
 * Button handler for the bucket delete confirmation. It only starts the activity's delete task,
 * which does the transport work in the background.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

final class BucketListDeleteConfirmListener implements DialogInterface.OnClickListener {

    private BucketListActivity activity;

    BucketListDeleteConfirmListener(final BucketListActivity activity) {
        this.activity = activity;
    }

    /**
     * Whichever button fired, the delete goes ahead; the dialog and button id are ignored.
     */
    public final void onClick(final DialogInterface dialog, final int which) {
        BucketListActivity.startDeleteTask(activity);
    }
}
