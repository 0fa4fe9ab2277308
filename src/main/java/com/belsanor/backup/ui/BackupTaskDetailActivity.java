/*
 * Shows one stored backup task in two tabs: a summary filled from the task record and a buckets
 * tab that hosts BucketsActivity for the same task id. onCreate only reads the id and builds the
 * tabs. The task is loaded in onResume, so the summary is rebuilt each time the screen returns,
 * and task stays null until the first resume. Dialog 1 confirms a run and dialog 2 a deletion;
 * their OK buttons use separate listener classes, and executeTask and deleteTask are exposed for
 * other classes in the package.
 */
package com.belsanor.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.model.EntityType;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.service.BackupService;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

public class BackupTaskDetailActivity extends TabActivity {
	
	/**
	 * Read from the TASK_ID extra in onCreate and 0 when that extra is absent; it is also passed
	 * to the buckets tab and the execution screen.
	 */
	long taskId;
    /**
     * executeTask and deleteTask both dereference this, so they need the first onResume to have
     * loaded a task.
     */
    BackupTask task;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent there is no task id, so the screen closes instead of building tabs.
        if (intent == null) {
            finish();
        } else {
            taskId = intent.getLongExtra("com.belsanor.backup.TASK_ID", 0);

            setContentView(R.layout.activity_backup_task_content);
            Tracker.getInstance(this).trackPageView("/BackupTask");

            // Add a Summary tab
            TabHost tabHost = getTabHost();
            TextView tabSummarySpec = createTabIndicator(getResources().getString(R.string.backup_task_summary));
            tabHost.addTab(tabHost.newTabSpec("summary")
                    .setIndicator(tabSummarySpec)
                    .setContent(R.id.tab_backup_task_summary));

            // getTabHost returns the same TabHost as above; the buckets tab runs BucketsActivity
            // inside it with the same task id.
            TabHost tabHostBuckets = getTabHost();
            Intent bucketsIntent = new Intent(this, BucketsActivity.class);
            bucketsIntent.putExtra("com.belsanor.backup.TASK_ID", taskId);
            bucketsIntent.addCategory("android.intent.category.TAB");
            TextView tabBucketsSpec = createTabIndicator(getResources().getString(R.string.backup_task_buckets));
            tabHostBuckets.addTab(tabHostBuckets.newTabSpec("buckets")
                    .setIndicator(tabBucketsSpec)
                    .setContent(bucketsIntent));
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Builds a text-only tab label 65 pixels high with weight 1, so the labels share the row width
     * equally, plus 1-pixel side margins and 13-pixel side padding on the minitab background.
     */
    private TextView createTabIndicator(String label) {
        TextView tabSummarySpec = new TextView(this);
        LinearLayout.LayoutParams lparam2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                65,
                1);
        lparam2.setMargins(1, 0, 1, 0);
        tabSummarySpec.setLayoutParams(lparam2);
        tabSummarySpec.setText(label);
        tabSummarySpec.setTextColor(Color.WHITE);
        tabSummarySpec.setGravity(Gravity.CENTER);
        tabSummarySpec.setBackgroundDrawable(getResources().getDrawable(R.drawable.minitab));
        tabSummarySpec.setPadding(13,0,13,0);
        return tabSummarySpec;
    }

    protected void onResume() {
        super.onResume();

        // Reloaded on every resume, so changes saved elsewhere appear here; if nothing comes back
        // for taskId, the screen closes.
        task = BackupTask.load(getContentResolver(), taskId);

        if (task == null) {
            finish();
        } else {
            TextView textTimeView = (TextView) findViewById(R.id.backup_task_time);
            TextView textWeekdaysView = (TextView) findViewById(R.id.backup_task_weekdays);
            TextView separatorView = (TextView) findViewById(R.id.separator);
            TextView textScheduleView = (TextView) findViewById(R.id.backup_task_schedule);
            TextView textEntitiesView = (TextView) findViewById(R.id.backup_task_entities);
            ImageView imageView = (ImageView) findViewById(R.id.backup_task_transport_icon);
            TextView transportTitleView = (TextView) findViewById(R.id.backup_task_transport_title);
            TextView transportInfoView = (TextView) findViewById(R.id.backup_task_transport_info);
            ImageView encryptedView = (ImageView) findViewById(R.id.backup_task_encrypted);

            String title = UiUtils.getTitleOrUntitled(this, task.displayName);

            ((TextView) findViewById(R.id.backup_task_time_transport)).setText(task.transportInfo.displayName);

            // The time display is dynamic; there are two possible arrangements of widgets.
            if (task.daysOfWeek.isAnyDaySet()) {
                String timeString = UiUtils.formatNextRunDate(this, task.alarmHour, task.alarmMinutes, task.daysOfWeek);
                textTimeView.setText(timeString);
                String scheduleString = UiUtils.formatNextRunTime(this, task.alarmHour, task.alarmMinutes, task.daysOfWeek);
                textScheduleView.setText(scheduleString);

                separatorView.setVisibility(View.VISIBLE);

                String daysOfWeekStr = task.daysOfWeek.toText(this);
                textWeekdaysView.setText(daysOfWeekStr);
            } else {
                String timeString = task.daysOfWeek.toText(this);
                textTimeView.setText(timeString);
                textWeekdaysView.setVisibility(View.GONE);
                textScheduleView.setVisibility(View.GONE);
                separatorView.setVisibility(View.GONE);
            }

            imageView.setImageResource(task.transportInfo.icon);
            transportTitleView.setText(task.transportInfo.displayName);
            transportInfoView.setText(task.transportInfo.description);

            // The encryption icon is shown only when the task has a password.
            encryptedView.setVisibility(task.hasPassword()? View.VISIBLE : View.GONE);

            // For SD card transport, the entity list is built here from the stored entity rows;
            // every other transport uses describeEntities.
            if (TransportType.SDCARD.name().equals(task.transportInfo.transportType)) {
                // Полный бэкап на карту
                EntityType[] entities = task.getEntities(getContentResolver());

                StringBuilder sb = new StringBuilder();
                // Entries are joined with a comma and a space, so two entities give their two
                // display names separated by a comma.
                for (int i = 0, len = entities.length; i < len; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }

                    // SDCARD rows add no name of their own; any other type string must name a
                    // constant of com.belsanor.backup.entity.EntityType, or valueOf throws
                    // IllegalArgumentException.
                    if (!com.belsanor.backup.entity.EntityType.SDCARD.name().equals(entities[i].type)) {
                        com.belsanor.backup.entity.EntityType type =
                                com.belsanor.backup.entity.EntityType.valueOf(entities[i].type);
                        sb.append(type.getDisplayName(this));
                    }
                }
                textEntitiesView.setText(sb.toString());
            } else {
                String entitiesString = task.describeEntities(BackupTaskDetailActivity.this);
                textEntitiesView.setText(entitiesString);
            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog;

        // Id 1 asks to confirm running the task and id 2 to confirm deleting it; Cancel only
        // closes either dialog, and any other id goes to the superclass.
        switch (dialogType) {
            case 1:
                AlertDialog.Builder bdialog = new AlertDialog.Builder(this);
                bdialog.setIcon(android.R.drawable.ic_dialog_alert);
                bdialog.setTitle(R.string.backup_execute_confirmation_title);
                bdialog.setMessage(R.string.backup_execute_confirmation_message);
                bdialog.setCancelable(true);
                bdialog.setNegativeButton(getText(android.R.string.cancel), null);
                bdialog.setPositiveButton(android.R.string.ok, new ExecuteConfirmClickListener(this));
                dialog = bdialog.create();
                break;

            case 2:
                bdialog = new AlertDialog.Builder(this);
                bdialog.setIcon(android.R.drawable.ic_dialog_alert);
                bdialog.setTitle(R.string.location_delete_confirmation_title);
                bdialog.setMessage(R.string.location_delete_confirmation_message);
                bdialog.setCancelable(true);
                bdialog.setNegativeButton(getText(android.R.string.cancel), null);
                bdialog.setPositiveButton(android.R.string.ok, new DeleteConfirmClickListener(this));
                dialog = bdialog.create();
                break;

            default:
                dialog = super.onCreateDialog(dialogType);
                break;
        }

        return dialog;
    }

    /**
     * Нажата кнопка перехода на главную
     */
    public void onHomeClick(View v) {
        UiUtils.startMainActivity(this);
    }

    /**
     * Запуск задачи и переход к экрану её выполнения
     */
    final void executeTask() {
        // The run intent carries only taskId, so the task is written through the content resolver
        // before the service is started.
        task.save(getContentResolver());
        startService(BackupService.newRunIntent(this, taskId));
        Intent intent = new Intent(this, BackupTaskExecuteActivity.class);
        intent.putExtra("com.belsanor.backup.TASK_ID", taskId);
        startActivity(intent);
    }

    /**
     * Удаление
     */
    public final void deleteTask() {
        // Deletes through the task's content URI, so the task must already be loaded; the screen
        // then closes because nothing is left to show.
        getContentResolver().delete(task.getUri(), null, null);
        finish();
    }
}
