/*
 * Edits when and how often a backup task runs: alarm hour and minute, weekdays, and the number of
 * backups to keep, with -1 shown as unlimited. The edits live in fields and on-screen summaries
 * until onOkClick copies them into the task and runs a ConfigTimeTask. The dialogs report back
 * through separate listener classes. Package-visible static helpers decide what happens next:
 * checkAndExecute opens the task's execute screen, the task list or a confirmation dialog, and
 * executeBackup saves the task and starts the backup service.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.model.DaysOfWeek;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.provider.BackupTaskTable;
import com.belsanor.backup.service.BackupService;
import com.belsanor.backup.util.BackupSettings;
import com.belsanor.backup.util.DeviceState;
import com.belsanor.backup.util.ProgressDialogParams;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class ConfigTimeActivity extends Activity implements TimePickerDialog.OnTimeSetListener {

	/**
	 * Both dialog ids are built in onCreateDialog and opened through showDialog.
	 */
	static final int DIALOG_SELECT_COUNTER = 1;
	private static final int DIALOG_WARN_EXECUTE = 2;
	
	private TextView timeSummary;
	private TextView weekdaysSummary;
	BackupTask task;
	
	private int hour;
	private int minute;
	/**
	 * Number of backups to keep; -1 means unlimited, as updateCounterView shows.
	 */
	int count;
	
	/**
	 * Starts as the same DaysOfWeek object as task.daysOfWeek.
	 */
	DaysOfWeek weekdays;

	private TextView transportLabel;
	TextView counterView;
	
	/**
	 * At most one save runs at a time: onOkClick ignores clicks while it runs, and onDestroy
	 * cancels it.
	 */
	private ConfigTimeTask executeTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		
		long taskId = intent.getLongExtra("com.belsanor.backup.TASK_ID", 0);
		task = BackupTask.load(getContentResolver(), taskId);
		if (task == null) {
			finish();
			return;
		}
		
		// A stored counter of 0 is replaced by 2, which OK then saves unless the user changes it;
		// any other value, including -1, is kept.
		count = task.backupCounter == 0 ? 2 : task.backupCounter;
		
		hour = task.alarmHour;
		minute = task.alarmMinutes;
		weekdays = task.daysOfWeek;
		
		setContentView(R.layout.activity_backup_time);
		Tracker.getInstance(this).trackPageView("/BackupTime");
		
		counterView = (TextView) findViewById(R.id.backup_task_counter);
		counterView.setText(Integer.toString(count));
		
		timeSummary = (TextView)findViewById(R.id.backup_task_time_summary);
		weekdaysSummary = (TextView)findViewById(R.id.backup_task_weekdays_summary);
		transportLabel = (TextView)findViewById(R.id.backup_task_time_transport);
		
		transportLabel.setText(R.string.time_title);

		refreshSummaries();
	}
	
	/**
	 * Requests a 32-bit RGBA surface for this window.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (executeTask != null && executeTask.getStatus() == AsyncTask.Status.RUNNING) {
			executeTask.cancel(true);
		}		
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		this.hour = hourOfDay;
		this.minute = minute;
		refreshSummaries();
	}
	
    public void onHomeClick(View v) {
        UiUtils.startMainActivity(this);
    }

	
	/**
	 * The picker starts from the current fields and follows the system 12/24-hour setting.
	 * onTimeSet only updates the fields and summaries, and nothing is stored until OK.
	 */
	public void onTimeClick(View view) {
		new TimePickerDialog(this, this, hour, minute, DateFormat.is24HourFormat(this)).show();
	}
	
	public void onWeekdaysClick(View view) {
		// The dialog edits a copy made from the task's saved bits, so ticking boxes changes
		// nothing until the save listener receives the copy.
		DaysOfWeek tempWeekdays = new DaysOfWeek(task.daysOfWeek.getBits());
		String [] weekdaysList = new DateFormatSymbols().getWeekdays();
	    // getWeekdays is indexed by the Calendar constants, so this reorders the names to start on
	    // Monday.
	    String [] weekDays = new  String []{weekdaysList[Calendar.MONDAY], weekdaysList[Calendar.TUESDAY], weekdaysList[Calendar.WEDNESDAY],
	            weekdaysList[Calendar.THURSDAY], weekdaysList[Calendar.FRIDAY], weekdaysList[Calendar.SATURDAY], weekdaysList[Calendar.SUNDAY]};

		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.select_location));
		builder.setMultiChoiceItems(weekDays, tempWeekdays.toArray(), new ConfigTimeDayChoiceListener(this, tempWeekdays));
		builder.setCancelable(true);
		builder.setNegativeButton(getString(android.R.string.cancel), null);
		builder.setPositiveButton(getString(R.string.btn_ok), new ConfigTimeWeekdaysSaveListener(this, tempWeekdays));
        builder.show();		
	}
	
	public void onBackupCountClick(View view) {
		 showDialog(DIALOG_SELECT_COUNTER);
	}
	
	

	/**
	 * Managed dialogs are created once per id and reused by later showDialog calls. The
	 * confirmation's OK goes to ConfigTimeApplyListener and its Cancel to
	 * ConfigTimeExecuteCancelListener.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_SELECT_COUNTER: {
			BackupCounterDialog dl = new BackupCounterDialog(this);
			dialog = dl.createDialog();
			break;
		}
		case DIALOG_WARN_EXECUTE: {
	        AlertDialog.Builder b = new AlertDialog.Builder(this);

	        b.setIcon(android.R.drawable.ic_dialog_alert);
	        b.setTitle(R.string.backup_execute_confirmation_title);
	        b.setMessage(R.string.backup_execute_confirmation_message);
	        b.setCancelable(true);
	        b.setNegativeButton(getText(android.R.string.cancel), new ConfigTimeExecuteCancelListener(this));
	        b.setPositiveButton(android.R.string.ok, new ConfigTimeApplyListener(this));

	        dialog = b.create();
			
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		
		return dialog;
	}

	/**
	 * Shows the count, or the unlimited text for -1.
	 */
	static void updateCounterView(ConfigTimeActivity activity) {
		if (activity.count != -1) {
			activity.counterView.setText(Integer.toString(activity.count));
		} else {
			activity.counterView.setText(R.string.unlimited);
		}
	}

	
	/**
	 * Copies the edits into the task before anything else, even when a save is already running and
	 * the click is then ignored. A finished task is replaced, because an AsyncTask instance can
	 * execute only once.
	 */
	public void onOkClick(View view) {
		task.alarmHour = hour;
		task.alarmMinutes = minute;
		task.daysOfWeek = weekdays;
		task.backupCounter = count;
		
		if (executeTask != null && executeTask.getStatus() == AsyncTask.Status.RUNNING) {
			return;
		}
		
		if (executeTask == null || executeTask.getStatus() == AsyncTask.Status.FINISHED) {
        	ProgressDialogParams d =  new ProgressDialogParams(getString(R.string.account_connecting));
        	executeTask = new ConfigTimeTask(this, d);
		}
		
		 executeTask.execute(task);
	}
	
	public void onCancelClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	/**
	 * The next-run text is built from the unsaved hour, minute and weekdays.
	 */
	final void refreshSummaries() {
		timeSummary.setText(UiUtils.formatNextRunTime(this, hour, minute, weekdays));
		weekdaysSummary.setText(weekdays.toText(this));
	}

	/**
	 * Checks in this order. With no task, it closes the screen. If the transport is unavailable
	 * for the current network and storage state (storage counts only when mounted and writable),
	 * it opens the task list. An already active task opens its execute screen. Any other running
	 * task opens the task list. Otherwise DIALOG_WARN_EXECUTE asks before starting.
	 */
	static void checkAndExecute(ConfigTimeActivity activity) {
		if (activity.task == null) {
			activity.finish();
		} else {
			boolean networkAvailable = BackupSettings.isNetworkAvailable(activity);
			boolean storageMounted = BackupSettings.isSdcardMounted();
			boolean storageWritable = DeviceState.isExternalStorageWritable();
			if (!activity.task.getTransportType().isAvailable(networkAvailable, storageMounted && storageWritable)) {
				activity.openTasksList();
			} else if (activity.task.isActive()) {
				Intent intent = new Intent(activity, BackupTaskExecuteActivity.class);
				intent.putExtra("com.belsanor.backup.TASK_ID", activity.task.id);
				activity.startActivity(intent);
				activity.finish();
			} else if (BackupTaskTable.hasRunningTasks(activity.getContentResolver())) {
				activity.openTasksList();
			} else {
				activity.showDialog(DIALOG_WARN_EXECUTE);
			}
		}
	}

	/**
	 * Saves the task, asks BackupService to run it, then swaps this screen for the execute screen;
	 * with no task it does nothing.
	 */
	static void executeBackup(ConfigTimeActivity activity) {
		if (activity.task != null) {
			activity.task.save(activity.getContentResolver());
			activity.startService(BackupService.newRunIntent(activity, activity.task.id));
			Intent intent = new Intent(activity, BackupTaskExecuteActivity.class);
			intent.putExtra("com.belsanor.backup.TASK_ID", activity.task.id);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * Opens the task list with the operation "backup" and the task's transport type name as
	 * extras, and closes this screen.
	 */
	final void openTasksList() {
		 Intent intent = new Intent(this, BackupTasksActivity.class);
		 intent.putExtra("com.belsanor.backup.Operation", "backup");
		 intent.putExtra("TRANSPORT_TYPE", task.getTransportType().name());
         startActivity(intent);
         finish();
	}

	
}
