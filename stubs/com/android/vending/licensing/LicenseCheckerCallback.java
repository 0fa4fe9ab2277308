// Stands in for the market licensing library's LicenseCheckerCallback (com.android.vending.licensing).
package com.android.vending.licensing;

/**
 * Receives the answer of a licence check.
 */
public interface LicenseCheckerCallback {

    /** The licence server allows this application. */
    void allow();

    /** The licence server does not allow this application. */
    void dontAllow();

    /** The check could not be made. */
    void applicationError(ApplicationErrorCode errorCode);

    /** Reasons a check could not be made. */
    enum ApplicationErrorCode {
        /**
         * Only one code here; the library's enum has several more.
         */
        CHECK_IN_PROGRESS
    }
}
