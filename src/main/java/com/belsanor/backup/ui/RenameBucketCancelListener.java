/*
 * Cancel listener that passes the cancel on to the RenameBucketDialog it was built with.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Closes the rename dialog when the user cancels it instead of confirming.
 */
final class RenameBucketCancelListener implements DialogInterface.OnCancelListener {
    private RenameBucketDialog renameDialog;

    RenameBucketCancelListener(RenameBucketDialog renameDialog) {
        this.renameDialog = renameDialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // dismiss is called on the stored RenameBucketDialog, not on the DialogInterface argument.
        this.renameDialog.dismiss();
    }
}
