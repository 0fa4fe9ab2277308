/*
 * Builds the cancellable username and password dialog for BrowseActivity. It keeps the two input
 * fields so that the OK, Cancel and on-cancel listeners, which each receive this helper, can reach
 * them.
 */
package com.belsanor.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.belsanor.backup.pro.R;

final class AuthDialogHelper {

    final BrowseActivity activity;
    EditText usernameField;
    EditText passwordField;

    AuthDialogHelper(final BrowseActivity activity) {
        this.activity = activity;
    }

    /**
     * Each call inflates a new view and overwrites usernameField and passwordField, so the fields
     * refer to the most recently created dialog.
     */
    final Dialog createDialog() {
        final View dialogView = View.inflate(activity, R.layout.dialog_auth, null);
        usernameField = (EditText) dialogView.findViewById(R.id.settings_username);
        passwordField = (EditText) dialogView.findViewById(R.id.settings_password);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(0);
        builder.setTitle(R.string.smbtransport_access);
        builder.setCancelable(true);
        builder.setOnCancelListener(new AuthDismissListener(this));
        builder.setNegativeButton(activity.getString(android.R.string.cancel), new AuthNegativeClickListener(this));
        builder.setPositiveButton(activity.getString(android.R.string.ok), new AuthPositiveClickListener(this));
        builder.setView(dialogView);
        return builder.create();
    }

    /**
     * Closes whichever dialog the activity manages under id 4.
     */
    final void dismissAuthDialog() {
        activity.dismissDialog(4);
    }
}
