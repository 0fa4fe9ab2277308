/*
 * PasswordCallback for the restore path. It writes the same shared BucketsActivity password field
 * as the rename and select-data callbacks.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.widget.PasswordCallback;

final class RestorePasswordListener implements PasswordCallback {

    private BucketsActivity activity;

    RestorePasswordListener(final BucketsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPasswordChosen(final String password) {
        // The password is set before dialog 3 is shown, so the restore can use it.
        activity.password = password;
        // The password is stored as given; null or empty input is not filtered.
        activity.showDialog(3);
    }
}
