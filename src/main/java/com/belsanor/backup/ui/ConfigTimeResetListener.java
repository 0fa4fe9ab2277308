/*
 * Sets the activity's count to -1, refreshes its counter display through ConfigTimeActivity and
 * closes the dialog.
 */
package com.belsanor.backup.ui;

import android.view.View;

final class ConfigTimeResetListener implements View.OnClickListener {
    private BackupCounterDialog owner;

    ConfigTimeResetListener(BackupCounterDialog backuptimesdialog) {
        owner = backuptimesdialog;
    }

    @Override
    public final void onClick(View view) {
        owner.activity.count = -1;
        ConfigTimeActivity.updateCounterView(owner.activity);
        owner.dismiss();
    }
}
