/*
 * Lowers the activity's backup count by one and shows it in the dialog. At 1 or below, a click
 * does nothing, so the count never drops under 1 here.
 */
package com.belsanor.backup.ui;

import android.view.View;

final class ConfigTimeDecrementListener implements View.OnClickListener {
    private BackupCounterDialog owner;

    ConfigTimeDecrementListener(BackupCounterDialog backuptimesdialog) {
        owner = backuptimesdialog;
    }

    @Override
    public final void onClick(View view) {
        if (owner.activity.count > 1) {
            owner.activity.count--;
            owner.counterView.setText(Integer.toString(owner.activity.count));
        }
    }
}
