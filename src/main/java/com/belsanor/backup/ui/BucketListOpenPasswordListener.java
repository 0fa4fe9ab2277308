/*
 * Password prompt callback on the open path: the chosen password is stored on the activity before
 * openEntityList is called.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.widget.PasswordCallback;

final class BucketListOpenPasswordListener implements PasswordCallback {

    private BucketListActivity activity;

    BucketListOpenPasswordListener(final BucketListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPasswordChosen(final String password) {
        // The password is set before the entity list opens, so it is already present then.
        activity.password = password;
        activity.openEntityList();
    }
}
