/*
 * Binds rows of a backup-task cursor to list items. Each row becomes a BackupTask, which sets the
 * progress spinner, the transport icon, the title, the schedule line and the overflow-menu click
 * handler. The adapter starts with no cursor, so rows only appear once the hosting
 * BackupTasksActivity supplies one.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.UiUtils;

final class BackupTasksAdapter extends CursorAdapter {

    final BackupTasksActivity activity;

    public BackupTasksAdapter(final BackupTasksActivity activity, final Context context) {
        // A null cursor leaves the list empty until a cursor is swapped in.
        super(context, null);
        this.activity = activity;
    }

    @Override
    public final View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {
        return activity.getLayoutInflater().inflate(R.layout.list_item_backup_tasks, viewGroup, false);
    }

    @Override
    public final void bindView(final View view, final Context context, final Cursor cursor) {
        // A new BackupTask is built from the cursor's current row on every bind, so a recycled
        // view shows only this row's data.
        final BackupTask backupTask = new BackupTask(cursor);

        final ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        final TextView titleText = (TextView) view.findViewById(android.R.id.text1);
        final TextView subtext = (TextView) view.findViewById(android.R.id.text2);
        final ProgressBar progress = (ProgressBar) view.findViewById(android.R.id.progress);
        final ImageView menuViewHolder = (ImageView) view.findViewById(R.id.backup_task_more);

        // is the backup task currently running
        if (backupTask.isActive()) {
            progress.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row's layout the same whether or not the task
            // is running.
            progress.setVisibility(View.INVISIBLE);
        }
        iconView.setImageResource(backupTask.transportInfo.icon);

        // The overflow icon is optional in the layout; the listener captures this row's task, so
        // the menu acts on the right one.
        if (menuViewHolder != null) {
            menuViewHolder.setOnClickListener(new BackupTaskMoreClickListener(this, backupTask));
        }
        titleText.setText(UiUtils.getTitleOrUntitled(context, backupTask.displayName));
        subtext.setText("");

        // If at least one day is set, the next run time is formatted from the alarm hour, minutes
        // and days; otherwise the days object supplies its own text.
        if (backupTask.daysOfWeek.isAnyDaySet()) {
            subtext.setText(UiUtils.formatNextRunDate(context, backupTask.alarmHour, backupTask.alarmMinutes, backupTask.daysOfWeek));
        } else {
            subtext.setText(backupTask.daysOfWeek.toText(context));
        }
    }
}
