package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Click handler that passes the confirmation to RenameBucketDialog.rename. The button index is
 * ignored.
 */
final class DialogConfirmListener implements DialogInterface.OnClickListener {
    private RenameBucketDialog renameDialog;

    DialogConfirmListener(RenameBucketDialog renameDialog) {
        this.renameDialog = renameDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.renameDialog.rename();
    }
}
