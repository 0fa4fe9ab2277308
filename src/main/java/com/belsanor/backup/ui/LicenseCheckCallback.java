package com.belsanor.backup.ui;

import com.android.vending.licensing.LicenseCheckerCallback;

/**
 * Every license result is dropped once the activity is finishing, so nothing is shown on a screen
 * that is closing.
 */
final class LicenseCheckCallback implements LicenseCheckerCallback {

    private LicenseActivity activity;

    LicenseCheckCallback(final LicenseActivity activity) {
        this.activity = activity;
    }

    public final void a() {
        if (!activity.isFinishing()) {
            activity.onLicensed();
        }
    }

    public final void b() {
        if (!activity.isFinishing()) {
            activity.onNotLicensed();
        }
    }

    @Override
    public final void applicationError(LicenseCheckerCallback.ApplicationErrorCode reason) {
        if (!activity.isFinishing()) {
            activity.onLicenseError(reason);
        }
    }
}
