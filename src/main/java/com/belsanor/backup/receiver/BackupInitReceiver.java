/*
 * Starts BackupInitService whenever this receiver gets a broadcast. That service recomputes the
 * next scheduled backup and then sets or cancels its alarm.
 */
package com.belsanor.backup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsanor.backup.service.BackupInitService;

public class BackupInitReceiver extends BroadcastReceiver {

    public BackupInitReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, BackupInitService.class));
    }
}
