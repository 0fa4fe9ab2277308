/*
 * Sets and cancels the one wake-up alarm that broadcasts the backup action with a task id. It also
 * computes the next run for a given hour and minute, adjusted by a DaysOfWeek.
 */
package com.belsanor.backup.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.model.DaysOfWeek;

import java.util.Calendar;

public final class AlarmScheduler {
	private AlarmScheduler() {
		
	}
	public static void scheduleBackup(Context context, BackupTask task) {
		String formattedStartTime = DateUtils.formatDateTime(context, task.startTime,
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
		Log.i("com.belsanor.backup", "Backup [" + task.id + "] schedule at " + formattedStartTime);
		Intent intent = new Intent("com.belsanor.backup.action.ALARM");
		intent.putExtra("com.belsanor.backup.TASK_ID", task.id);
		// Request code 0 and FLAG_CANCEL_CURRENT mean that each new schedule replaces the earlier
		// pending broadcast, so only one backup alarm is pending at a time.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, task.startTime, sender);
	}
	
	public static void cancelBackup(Context context) {
		Intent intent = new Intent("com.belsanor.backup.action.ALARM");
		// The alarm manager matches intents by filterEquals, which ignores extras, so this intent
		// without the task id still cancels the alarm set by scheduleBackup.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
	
	public static Calendar calculateNextRun(int hour, int minute, DaysOfWeek daysOfWeek) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		
		int nowHour = now.get(Calendar.HOUR_OF_DAY); 
		int nowMin = now.get(Calendar.MINUTE);
		
		// Move to next day if we should invoke on the next day 
		if (!(hour > nowHour || (hour == nowHour && minute > nowMin))) now.add(Calendar.DAY_OF_YEAR, 1);
		// Example: at 14:30, a request for 09:00 or for exactly 14:30 has already moved to
		// tomorrow and becomes 09:00:00.000, while a request for 14:45 stays today. Seconds and
		// milliseconds are zeroed so the time falls on the minute.
		now.set(Calendar.HOUR_OF_DAY, hour);
		now.set(Calendar.MINUTE, minute);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		
		// The count from nextDay is added only when it is positive; zero or a negative count keeps
		// the day found above.
		int addDays = daysOfWeek.nextDay(now);
		if (addDays > 0) now.add(Calendar.DAY_OF_WEEK, addDays);

		return now;
	}
}
