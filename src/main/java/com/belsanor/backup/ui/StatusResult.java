/*
 * Carries a result code and message. Built from an exception, it holds failure code 2 and the
 * exception's message; built from a code, it holds an empty message.
 */
package com.belsanor.backup.ui;

final class StatusResult {

    final int code;
    final String message;

    public StatusResult(final Exception e) {
        // failure code
        this.code = 2;
        this.message = e.getMessage();
    }

    public StatusResult(final int code) {
        this.code = code;
        this.message = "";
    }
}
