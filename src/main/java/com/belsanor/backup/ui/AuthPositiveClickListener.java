/*
 * Reads both text fields from AuthDialogHelper, writes them into the activity's config, closes the
 * dialog and reloads targetEntry. The cast assumes the activity's config is an SmbConfig; any
 * other config fails with ClassCastException.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

import com.belsanor.backup.config.SmbConfig;

/**
 * OK button of the credentials dialog: stores the user name and password in the browsed SMB
 * configuration and lists again the directory whose listing was refused.
 */
final class AuthPositiveClickListener implements DialogInterface.OnClickListener {

    private final AuthDialogHelper helper;

    AuthPositiveClickListener(final AuthDialogHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final SmbConfig smbConfig = (SmbConfig) helper.activity.config;
        smbConfig.setUsername(helper.usernameField.getText().toString());
        smbConfig.setPassword(helper.passwordField.getText().toString());
        // The fields are read before dismissAuthDialog and loadDirectory run, so the reload starts
        // after the config already holds the typed values.
        helper.dismissAuthDialog();
        helper.activity.loadDirectory(helper.activity.targetEntry);
    }
}
