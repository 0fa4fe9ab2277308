/*
 * Per-row click listener of BackupTasksAdapter. It remembers one BackupTask and, on click, calls
 * showQuickActions on the adapter's activity with the clicked view and that task.
 */
package com.belsanor.backup.ui;

import android.view.View;

import com.belsanor.backup.model.BackupTask;

/**
 * Opens the quick action popup of the row's task next to the clicked view.
 */
final class BackupTaskMoreClickListener implements View.OnClickListener {

    private BackupTasksAdapter adapter;
    private final BackupTask task;

    BackupTaskMoreClickListener(final BackupTasksAdapter adapter, final BackupTask task) {
        this.adapter = adapter;
        this.task = task;
    }

    public final void onClick(final View v) {
        adapter.activity.showQuickActions(v, task);
    }
}
