/*
 * Negative-button listener of the credentials dialog. It only calls dismissAuthDialog, leaving the
 * SMB config unchanged and not retrying the directory load.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Cancel button of the credentials dialog: closes it and keeps the credentials as they were.
 */
final class AuthNegativeClickListener implements DialogInterface.OnClickListener {

    private final AuthDialogHelper helper;

    AuthNegativeClickListener(final AuthDialogHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        helper.dismissAuthDialog();
    }
}
