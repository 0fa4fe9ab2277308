/*
 * Forwards each licence-check outcome (allowed, not allowed, application error) to the matching
 * LicenseActivity post method, but drops it once the activity is finishing.
 */
package com.belsanor.backup.ui;

import com.android.vending.licensing.LicenseCheckerCallback;

final class LicenseCheckCallback implements LicenseCheckerCallback {

    private LicenseActivity activity;

    LicenseCheckCallback(final LicenseActivity activity) {
        this.activity = activity;
    }

    public final void allow() {
        // A result that arrives after the activity has started finishing is ignored, so nothing
        // acts on a screen that is being torn down.
        if (!activity.isFinishing()) {
            LicenseActivity.postAllow(activity);
        }
    }

    public final void dontAllow() {
        if (!activity.isFinishing()) {
            LicenseActivity.postDontAllow(activity);
        }
    }

    @Override
    public final void applicationError(LicenseCheckerCallback.ApplicationErrorCode reason) {
        if (!activity.isFinishing()) {
            LicenseActivity.postApplicationError(activity, reason);
        }
    }
}
