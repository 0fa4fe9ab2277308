package com.belsanor.backup.ui;

import android.content.DialogInterface;

final class BucketListConfirmListener implements DialogInterface.OnClickListener {

    private BucketListActivity activity;

    BucketListConfirmListener(final BucketListActivity activity) {
        this.activity = activity;
    }

    /**
     * Whichever button fired, the delete goes ahead; the dialog and button id are ignored.
     */
    public final void onClick(final DialogInterface dialog, final int which) {
        BucketListActivity.startLoadTask(activity);
    }
}
