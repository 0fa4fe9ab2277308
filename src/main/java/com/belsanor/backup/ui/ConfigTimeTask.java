/*
 * Saves a backup task's new alarm time in the background after checking the task table for
 * clashes, then reschedules the next alarm. runInBackground wraps the first parameter for
 * applyTime. applyTime returns a KindValue with the busy text on a clash. Otherwise it updates the
 * row, refreshes start times, sets or cancels the alarm, and returns an empty KindValue.
 * dismissOnResult toasts a null result or a result whose kind is not 1, and otherwise calls
 * checkAndExecute.
 */
package com.belsanor.backup.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.provider.BackupTaskTable;
import com.belsanor.backup.util.AlarmScheduler;
import com.belsanor.backup.util.ProgressDialogParams;
import com.belsanor.backup.util.ProgressDialogTask;

final class ConfigTimeTask extends ProgressDialogTask {
    public ConfigTimeTask(ConfigTimeActivity activity, ProgressDialogParams progressDialogParams) {
        super(activity, progressDialogParams);
    }

    private static KindValue applyTime(ConfigTimeActivity activity, BackupTask... tasks) {
        ContentResolver resolver = activity.getContentResolver();
        Cursor cursor = resolver.query(BackupTaskTable.contentUri, BackupTaskTable.columns, null, null, null);
        if (cursor != null) {
            try {
                // Placing the cursor before the first row lets the loop's moveToNext visit every
                // row, starting from the first.
                cursor.moveToPosition(-1);
                while (true) {
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    BackupTask taskInDb = new BackupTask(cursor);
                    // Another task within an hour of this one on any shared day is a conflict
                    boolean match = taskInDb.id != tasks[0].id && (taskInDb.alarmHour == tasks[0].alarmHour || taskInDb.alarmHour == tasks[0].alarmHour - 1 || taskInDb.alarmHour == tasks[0].alarmHour + 1) && tasks[0].daysOfWeek.intersects(taskInDb.daysOfWeek.getBits());
                    // Example: a task at hour 14 clashes with another task at 13, 14 or 15 that
                    // shares a weekday, but not with one at 12 or 16. A row with the same id is
                    // the task itself and is skipped.
                    if (match) {
                        return new KindValue(activity.getString(R.string.time_busy));
                    }
                }
            } finally {
                // The finally block also closes the cursor on the early return for a clash.
                cursor.close();
            }
        }
        // This is reached only when no clash was found or when the query returned null.
        resolver.update(tasks[0].getUri(), tasks[0].toValues(), null, null);
        BackupTaskTable.refreshStartTimes(resolver);
        BackupTask nextTask = BackupTaskTable.findNextScheduled(resolver);
        // The alarm goes to whichever task is scheduled next after the refresh, which need not be
        // the edited one. With none left, the pending alarm is cancelled.
        if (nextTask != null) {
            AlarmScheduler.scheduleBackup(activity, nextTask);
        } else {
            AlarmScheduler.cancelBackup(activity);
        }
        return new KindValue();
    }

    @Override
    protected final Object runInBackground(Object obj, Object... params) {
        BackupTask[] tasks = { (BackupTask) params[0] };
        return applyTime((ConfigTimeActivity) obj, tasks);
    }

    @Override
    protected final void dismissOnResult(Context context, Object result) {
        ConfigTimeActivity activity = (ConfigTimeActivity) context;
        KindValue v = (KindValue) result;
        super.dismissOnResult(activity, v);
        // A null result gets the connection failure toast, and a result whose kind is not 1 shows
        // its own text.
        if (v == null) {
            Toast.makeText(activity, R.string.connect_failed, Toast.LENGTH_LONG).show();
        } else if (v.kind != 1) {
            Toast.makeText(activity, v.text, Toast.LENGTH_LONG).show();
        } else {
            ConfigTimeActivity.checkAndExecute(activity);
        }
    }
}
