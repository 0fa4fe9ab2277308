package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Closes the credentials dialog when the user cancels it.
 */
final class AuthCancelListener implements DialogInterface.OnCancelListener {

    private final AuthDialogHelper helper;

    AuthCancelListener(final AuthDialogHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        helper.dismissAuthDialog();
    }
}
