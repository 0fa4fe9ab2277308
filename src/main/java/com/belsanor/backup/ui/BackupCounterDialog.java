/*
 * Builds the dialog for setting the activity's count, seeding it from the activity and wiring the
 * plus, minus, OK and all buttons and the cancel event to listeners that each receive this object.
 * The number view is kept in counterView so code holding this object can reach it, and dismiss
 * both closes and discards the managed dialog.
 */
package com.belsanor.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belsanor.backup.pro.R;

final class BackupCounterDialog {
	final ConfigTimeActivity activity;
	TextView counterView;

	BackupCounterDialog(ConfigTimeActivity activity) {
		this.activity = activity;
	}

	final Dialog createDialog() {
		AlertDialog.Builder builder;
		View view = View.inflate(activity, R.layout.set_backup_counter, null);
		counterView = ((TextView) view.findViewById(R.id.backup_counter));
		// -1 marks no count yet; 2 is written to both the text and activity.count so that the two
		// agree from the start.
		if (activity.count == -1) {
			counterView.setText(Integer.toString(2));
			activity.count = 2;
		} else {
			counterView.setText(Integer.toString(activity.count));
		}
		builder = new AlertDialog.Builder(activity);
		builder.setIcon(0);
		builder.setCancelable(true);
		builder.setOnCancelListener(new ConfigTimeCancelListener(this));
		Button plusButton = (Button) view.findViewById(R.id.button_plus);
		Button minusButton = (Button) view.findViewById(R.id.button_minus);
		Button okButton = (Button) view.findViewById(R.id.buttonOK_counter);
		Button allButton = (Button) view.findViewById(R.id.buttonALL_counter);
		plusButton.setOnClickListener(new ConfigTimeIncrementListener(this));
		allButton.setOnClickListener(new ConfigTimeResetListener(this));
		minusButton.setOnClickListener(new ConfigTimeDecrementListener(this));
		okButton.setOnClickListener(new ConfigTimeSaveListener(this));
		builder.setView(view);
		return builder.create();
	}

	final void dismiss() {
		// removeDialog after dismissDialog drops the activity's cached instance, so a later
		// showDialog must build the dialog anew.
		activity.dismissDialog(ConfigTimeActivity.DIALOG_SELECT_COUNTER);
		activity.removeDialog(ConfigTimeActivity.DIALOG_SELECT_COUNTER);
	}
}
