package com.belsanor.backup.ui;

final class RestoreDialogHelper {
    final RestoreActivity activity;

    RestoreDialogHelper(final RestoreActivity activity) {
        this.activity = activity;
    }

    /**
     * Closes the activity's dialog id 2, which must have been shown with showDialog.
     */
    static void dismissRestoreDialog(RestoreDialogHelper helper) {
        helper.activity.dismissDialog(2);
    }
}
