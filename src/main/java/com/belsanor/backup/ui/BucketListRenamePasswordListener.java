/*
 * Password prompt callback on the rename path. It stores the entered password on the activity and
 * then opens the activity's dialog 5.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.widget.PasswordCallback;

final class BucketListRenamePasswordListener implements PasswordCallback {

    private BucketListActivity activity;

    BucketListRenamePasswordListener(final BucketListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPasswordChosen(final String password) {
        // The password is set before dialog 5 is shown, so the dialog can use it.
        activity.password = password;
        activity.showDialog(5);
    }
}
