package com.belsanor.backup.ui;

final class RestoreDialogHelper {
    final RestoreActivity activity;

    RestoreDialogHelper(final RestoreActivity activity) {
        this.activity = activity;
    }

    /**
     * Closes the activity's dialog id 2, which must have been shown with showDialog, and forgets
     * it, so it is not shown again on resume.
     */
    static void dismissRestoreDialog(RestoreDialogHelper helper) {
        helper.activity.cancelDialog = null;
        helper.activity.dismissDialog(RestoreActivity.DIALOG_CANCEL);
    }
}
