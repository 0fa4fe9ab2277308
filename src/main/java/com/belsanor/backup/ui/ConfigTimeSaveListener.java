/*
 * Refreshes the activity's counter display from the count the buttons already set on it, then
 * closes the dialog.
 */
package com.belsanor.backup.ui;

import android.view.View;

final class ConfigTimeSaveListener implements View.OnClickListener {
    private BackupCounterDialog owner;

    ConfigTimeSaveListener(BackupCounterDialog backuptimesdialog) {
        owner = backuptimesdialog;
    }

    @Override
    public final void onClick(View view) {
        ConfigTimeActivity.updateCounterView(owner.activity);
        owner.dismiss();
    }
}
