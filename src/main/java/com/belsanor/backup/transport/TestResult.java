package com.belsanor.backup.transport;

import com.belsanor.backup.config.AbstractConfig;

/**
 * Outcome of one ConfigCheckTask check. Status 1 holds the checked profile with an empty message;
 * status 2 holds a failure message and no profile.
 */
final class TestResult {
    final String message;
    final AbstractConfig profile;
    final int status;

    TestResult(String m) {
        status = 2;
        message = m;
        profile = null;
    }

    TestResult(AbstractConfig prof) {
        status = 1;
        message = "";
        profile = prof;
    }

}
