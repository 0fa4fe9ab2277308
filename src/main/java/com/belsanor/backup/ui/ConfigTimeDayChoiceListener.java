/*
 * Multi-choice dialog listener that writes each checkbox change straight into the shared
 * DaysOfWeek, passing the item index as the day and the checked state as its flag.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

import com.belsanor.backup.model.DaysOfWeek;

final class ConfigTimeDayChoiceListener implements
		DialogInterface.OnMultiChoiceClickListener {

	private ConfigTimeActivity activity;
	private final DaysOfWeek schedule;

	ConfigTimeDayChoiceListener(ConfigTimeActivity activity, final DaysOfWeek schedule) {
		this.activity = activity;
		this.schedule = schedule;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		schedule.setDay(which, isChecked);
	}
}
