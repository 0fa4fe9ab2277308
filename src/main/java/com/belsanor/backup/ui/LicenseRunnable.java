/*
 * Runnable that calls launchMain on the LicenseActivity it was given, each time it is run.
 */
package com.belsanor.backup.ui;

final class LicenseRunnable implements Runnable {
    private LicenseActivity activity;

    LicenseRunnable(LicenseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.launchMain();
    }
}
