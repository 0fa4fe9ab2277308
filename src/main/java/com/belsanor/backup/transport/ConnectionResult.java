/*
 * Holds the outcome of a connection attempt. Status 1 carries the accepted profile, status 2 a
 * failure message, and status 3 neither; the unused fields stay null.
 */
package com.belsanor.backup.transport;

import com.belsanor.backup.config.AbstractConfig;

public final class ConnectionResult {
    public final int status;
    public final AbstractConfig profile;
    public final String message;

    ConnectionResult() {
        status = 3;
        profile = null;
        message = null;
    }

    ConnectionResult(String m) {
        status = 2;
        profile = null;
        message = m;
    }

    ConnectionResult(AbstractConfig prof) {
        status = 1;
        profile = prof;
        message = null;
    }
}
