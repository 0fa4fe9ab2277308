/*
 * Posts status notifications for one backup task as it runs, shows progress, is cancelled, fails
 * or finishes. Every method builds a new Notification, takes its title and text from string
 * resources and posts it under the same id 1, so each call replaces whatever this class showed
 * before instead of adding another. Tapping any of them opens BackupTaskExecuteActivity for the
 * task passed to that call.
 */
package com.belsanor.backup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.ui.BackupTaskExecuteActivity;

/**
 * Уведомления о ходе выполнения задачи резервного копирования.
 */
public final class BackupNotifier {
    /**
     * Looked up once in the constructor and reused by every show method.
     */
    private final NotificationManager notificationManager;
    private final Context context;

    /**
     * Package-private, so only classes in com.belsanor.backup.service can create it; the context
     * supplies both the notification service and the string resources.
     */
    BackupNotifier(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    public final void showRunning(BackupTask task) {
        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_upload;
        // The ongoing flag keeps this notice from being swiped away; showCancelled, showError and
        // showFinished leave it off, so the final notice can be dismissed.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.when = System.currentTimeMillis();

        String title = context.getString(R.string.backup_notification_running_title);
        String message = context.getString(R.string.backup_notification_running_message);
        notification.setLatestEventInfo(context, title, message, createPendingIntent(task));

        notificationManager.notify(1, notification);
    }

    public final void showProgress(BackupTask task) {
        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_upload;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.when = System.currentTimeMillis();

        String title = context.getString(R.string.backup_notification_progress_title);
        // Same id and flags as showRunning, so repeated calls update one notification in place
        // with the task's current percent.
        String message = context.getString(R.string.backup_notification_progress_message,
                task.getProgressPercent());
        notification.setLatestEventInfo(context, title, message, createPendingIntent(task));

        notificationManager.notify(1, notification);
    }

    public final void showCancelled(BackupTask task) {
        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_warning;
        notification.when = System.currentTimeMillis();

        String title = context.getString(R.string.backup_cancelled);
        String message = context.getString(R.string.backup_cancelled);
        notification.setLatestEventInfo(context, title, message, createPendingIntent(task));

        notificationManager.notify(1, notification);
    }

    public final void showError(BackupTask task, Exception e) {
        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_warning;
        notification.when = System.currentTimeMillis();

        String title = context.getString(R.string.backup_notification_error_title);
        // getMessage may return null, and that null is what gets passed as the format argument.
        String message = context.getString(R.string.backup_notification_error_message, e.getMessage());
        notification.setLatestEventInfo(context, title, message, createPendingIntent(task));

        notificationManager.notify(1, notification);
    }

    public final void showFinished(BackupTask task) {
        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_upload_done;
        notification.when = System.currentTimeMillis();

        String title = context.getString(R.string.backup_notification_finished_title);
        String message = context.getString(R.string.backup_notification_finished_message);
        notification.setLatestEventInfo(context, title, message, createPendingIntent(task));

        notificationManager.notify(1, notification);
    }

    private PendingIntent createPendingIntent(BackupTask task) {
        Intent intent = new Intent(context, BackupTaskExecuteActivity.class);
        // The id travels under the TASK_ID key, the same key BackupTaskDetailActivity uses when it
        // opens this activity.
        intent.putExtra("com.belsanor.backup.TASK_ID", task.id);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call match the same PendingIntent
        // and overwrite its extras, so the posted notification always points at the task id from
        // the latest call.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
