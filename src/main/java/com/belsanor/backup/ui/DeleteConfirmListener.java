/*
 * Dialog button handler for the delete confirmation in BucketsActivity. All of the work happens in
 * the activity's deleteBucket; this class only forwards the click.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    private BucketsActivity activity;

    DeleteConfirmListener(final BucketsActivity activity) {
        this.activity = activity;
    }

    /**
     * Whichever button fired, the delete goes ahead; the dialog and button id are ignored.
     */
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.deleteBucket();
    }
}
