/*
 * Content observer that calls refreshState on its BackupTaskExecuteActivity on each change. Its
 * Handler is made in the constructor, so onChange runs on the constructing thread's looper.
 */
package com.belsanor.backup.ui;

import android.database.ContentObserver;
import android.os.Handler;

final class ExecuteContentObserver extends ContentObserver {
    private BackupTaskExecuteActivity activity;

    public ExecuteContentObserver(BackupTaskExecuteActivity activity) {
        super(new Handler());
        this.activity = activity;
    }

    @Override
    public final void onChange(boolean selfChange) {
        this.activity.refreshState();
    }
}
