/*
 * Click handler for the package screen's confirm button.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.view.View;

final class PackageListClickListener implements View.OnClickListener {
    private PackageListActivity activity;

    PackageListClickListener(PackageListActivity activity) {
        this.activity = activity;
    }

    /**
     * Stores the checked packages for the task, then returns RESULT_OK.
     */
    @Override
    public final void onClick(View v) {
        // activity.task must be set before the click. The checked packages are read at click time,
        // so they match the list as it is then.
        this.activity.task.savePackages(this.activity, this.activity.getCheckedPackages());
        this.activity.setResult(Activity.RESULT_OK);
        // finish comes after setResult, so the caller receives RESULT_OK.
        this.activity.finish();
    }
}
