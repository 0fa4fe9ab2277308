/*
 * Runs the rescheduling step on the IntentService worker thread. It refreshes the stored task
 * start times, then sets the alarm for the task found to be next, or cancels the alarm when none
 * is scheduled.
 */
package com.belsanor.backup.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.provider.BackupTaskTable;
import com.belsanor.backup.util.AlarmScheduler;

public class BackupInitService extends IntentService {

    private static final String logTag = BackupInitService.class.getSimpleName();

    public BackupInitService() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("com.belsanor.backup", logTag + ".onHandleIntent(" + intent.toString() + ")");

        // Refreshing comes first so the lookup below sees the new start times.
        BackupTaskTable.refreshStartTimes(getContentResolver());
        BackupTask backupTask = BackupTaskTable.findNextScheduled(getContentResolver());
        if (backupTask != null) {
            AlarmScheduler.scheduleBackup(this, backupTask);
        } else {
            AlarmScheduler.cancelBackup(this);
        }
    }
}
