/*
 * Negative-button handler that closes the RenameBucketDialog it was created with; the
 * DialogInterface passed to it is not used.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Closes the rename dialog when the user presses its cancel button.
 */
final class DialogNegativeListener implements DialogInterface.OnClickListener {
    private RenameBucketDialog renameDialog;

    DialogNegativeListener(RenameBucketDialog renameDialog) {
        this.renameDialog = renameDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.renameDialog.dismiss();
    }
}
