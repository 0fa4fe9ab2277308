/*
 * Immutable value returned from a restore. The code decides which other field is meaningful: meta
 * or the message.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.entity.BackupMeta;

/**
 * Outcome of a restore: code 1 with the restored bucket's meta, or code 2 with the failure's
 * message, which may be null.
 */
final class RestoreResult {

    final int code;
    final String message;
    final BackupMeta meta;

    RestoreResult(final Exception e) {
        this.code = 2;
        this.message = e.getMessage();
        this.meta = null;
    }

    RestoreResult(final BackupMeta meta) {
        this.code = 1;
        // Success uses "" rather than null, so message is null only on failure, when the exception
        // had no message.
        this.message = "";
        this.meta = meta;
    }
}
