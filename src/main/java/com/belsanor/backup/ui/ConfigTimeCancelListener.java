/*
 * Dismisses the backup counter dialog on cancel. Count changes are made directly on the activity,
 * so cancelling does not undo them.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

final class ConfigTimeCancelListener implements DialogInterface.OnCancelListener {
    private BackupCounterDialog owner;

    ConfigTimeCancelListener(BackupCounterDialog backuptimesdialog) {
        owner = backuptimesdialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        owner.dismiss();
    }
}
