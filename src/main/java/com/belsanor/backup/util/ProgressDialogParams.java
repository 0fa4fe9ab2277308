/*
 * Immutable settings for a progress dialog. The only constructor sets no title, an indeterminate
 * bar and a cancelable dialog.
 */
package com.belsanor.backup.util;

public final class ProgressDialogParams {

    public final String title;
    public final String message;
    public final boolean indeterminate;
    public final boolean cancelable;

    public ProgressDialogParams(String message) {
        this.title = null;
        this.message = message;
        this.indeterminate = true;
        this.cancelable = true;
    }
}
