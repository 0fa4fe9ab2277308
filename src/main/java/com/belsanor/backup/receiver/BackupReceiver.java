/*
 * Turns a scheduled backup broadcast into a run of BackupService. The task ID carried in the
 * intent is logged with the current local date and time, then passed on in a run intent.
 */
package com.belsanor.backup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.belsanor.backup.service.BackupService;

public class BackupReceiver extends BroadcastReceiver {

    private static final String logTag = BackupReceiver.class.getSimpleName();

    public BackupReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("com.belsanor.backup", logTag + ".onReceive " + intent);
        // This is the same extra key that BackupService.newRunIntent writes and
        // BackupService.onHandleIntent reads back.
        long backupId = intent.getLongExtra("com.belsanor.backup.TASK_ID", 0);
        String time = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        Log.i("com.belsanor.backup", logTag + ": Scheduled backup [" + backupId + "] received at " + time);
        context.startService(BackupService.newRunIntent(context, backupId));
    }
}
