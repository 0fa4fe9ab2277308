/*
 * Error holder: an exception becomes code 2 with its message, and a resource id becomes the code
 * with an empty message.
 */
package com.belsanor.backup.ui;

final class ErrorResult {
    final int code;
    final String message;

    public ErrorResult(Exception e) {
        this.code = 2;
        this.message = e.getMessage();
    }

    public ErrorResult(int messageId) {
        this.code = messageId;
        this.message = "";
    }
}
