/*
 * Cancel listener of the credentials dialog. On back press or an outside touch it calls
 * AuthDialogHelper.dismissAuthDialog, the same call the Cancel button makes, so both ways close it
 * alike.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Closes the credentials dialog once it has been cancelled.
 */
final class AuthDismissListener implements DialogInterface.OnCancelListener {

    private final AuthDialogHelper helper;

    AuthDismissListener(final AuthDialogHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        helper.dismissAuthDialog();
    }
}
