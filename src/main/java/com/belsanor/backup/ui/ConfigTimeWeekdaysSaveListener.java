/*
 * Holds the DaysOfWeek that the weekday dialog edits, and on its button copies that set into
 * ConfigTimeActivity's weekdays.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

import com.belsanor.backup.model.DaysOfWeek;

/**
 * Only this click copies the edited day set into activity.weekdays and refreshes the summaries.
 */
final class ConfigTimeWeekdaysSaveListener implements
		DialogInterface.OnClickListener {

	private ConfigTimeActivity activity;
	private final DaysOfWeek schedule;

	ConfigTimeWeekdaysSaveListener(ConfigTimeActivity activity, final DaysOfWeek schedule) {
		this.activity = activity;
		this.schedule = schedule;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.weekdays.copyFrom(schedule);
		// The summaries are refreshed after the copy so they show the new days.
		activity.refreshSummaries();
	}
}
