/*
 * Raises the activity's backup count by one and shows it in the dialog, up to 10. Only the upper
 * bound is checked, so from the reset value -1 a click gives 0.
 */
package com.belsanor.backup.ui;

import android.view.View;

final class ConfigTimeIncrementListener implements View.OnClickListener {
    private BackupCounterDialog owner;

    ConfigTimeIncrementListener(BackupCounterDialog backuptimesdialog) {
        owner = backuptimesdialog;
    }

    @Override
    public final void onClick(View view) {
        if (owner.activity.count < 10) {
            owner.activity.count++;
            owner.counterView.setText(Integer.toString(owner.activity.count));
        }
    }
}
