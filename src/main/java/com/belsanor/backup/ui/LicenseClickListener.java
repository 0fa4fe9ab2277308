/*
 * Calls showChecking on the license activity whenever the bound view is clicked.
 */
package com.belsanor.backup.ui;

import android.view.View;

final class LicenseClickListener implements View.OnClickListener {
    private LicenseActivity activity;

    LicenseClickListener(LicenseActivity license) {
        activity = license;
    }

    @Override
    public final void onClick(View view) {
        activity.showChecking();
    }
}
