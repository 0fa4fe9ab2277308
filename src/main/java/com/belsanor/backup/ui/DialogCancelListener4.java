package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Closes the rename dialog when the user cancels it instead of confirming.
 */
final class DialogCancelListener4 implements DialogInterface.OnCancelListener {
    private RenameBucketDialog renameDialog;

    DialogCancelListener4(RenameBucketDialog renameDialog) {
        this.renameDialog = renameDialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.renameDialog.dismiss();
    }
}
