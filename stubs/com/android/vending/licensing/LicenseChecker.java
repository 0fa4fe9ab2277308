// Stands in for the market licensing library's LicenseChecker (com.android.vending.licensing) and its licence server, which always refuses.
package com.android.vending.licensing;

import android.content.Context;

/**
 * Asks the licence server whether this application may run. The server here never grants a
 * licence: every check is answered with dontAllow.
 */
public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        // Answers at once on the caller's thread; the library asks the Market's licensing service
        // and answers later.
        callback.dontAllow();
    }

    public synchronized void onDestroy() {
    }
}
