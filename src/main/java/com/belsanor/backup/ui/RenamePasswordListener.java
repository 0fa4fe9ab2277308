/*
 * PasswordCallback for the rename path. It writes BucketsActivity's shared password field, which
 * RestorePasswordListener and SelectDataPasswordListener also write.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.widget.PasswordCallback;

final class RenamePasswordListener implements PasswordCallback {

    private BucketsActivity activity;

    RenamePasswordListener(final BucketsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPasswordChosen(final String password) {
        // The password is set before dialog 5 is shown, so the rename can use it.
        activity.password = password;
        // The password is stored as given; unlike the name callbacks, this one does not filter
        // null or empty input.
        activity.showDialog(5);
    }
}
