/*
 * Builds and drives the set-password dialog of the config entity screen. createDialog inflates the
 * form, keeps references to both input fields and wires OK, Cancel and back-button cancel to
 * listener objects that receive this instance. savePassword and resetDialog both use those fields,
 * so createDialog must run first.
 */
package com.belsanor.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belsanor.backup.pro.R;

final class PasswordDialog {
	final ConfigEntityActivity activity;

	EditText passwordInput;
	EditText retypeInput;

	PasswordDialog(final ConfigEntityActivity activity) {
		this.activity = activity;
	}

	final Dialog createDialog() {
		final View view = View.inflate(activity, R.layout.set_password, null);
		passwordInput = (EditText) view.findViewById(R.id.settings_password);
		retypeInput = (EditText) view.findViewById(R.id.settings_retype_password);
		final View retypeView = view.findViewById(R.id.ll_retype_password);
		retypeView.setVisibility(View.VISIBLE);
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		// An icon id of 0 means the dialog shows no icon.
		builder.setIcon(0);
		builder.setTitle(activity.getString(R.string.settings_password_title));
		builder.setCancelable(true);
		builder.setOnCancelListener(new PasswordDismissListener(this));

		final Button okButton = (Button) view.findViewById(R.id.buttonOK);
		final Button cancelButton = (Button) view.findViewById(R.id.buttonCancel);
		okButton.setOnClickListener(new PasswordCheckListener(this));
		cancelButton.setOnClickListener(new PasswordCancelListener(this));

		builder.setView(view);

		return builder.create();
	}

	// Applies a non-empty password, then closes and clears the dialog.
	static void savePassword(PasswordDialog dialog) {
		final String password = dialog.passwordInput.getText().toString();
		// An empty entry leaves the title indicators and the activity's password unchanged; the
		// dialog is still closed and cleared.
		if (!TextUtils.isEmpty(password)) {
			dialog.activity.findViewById(R.id.btn_title_password_on).setVisibility(View.VISIBLE);
			dialog.activity.findViewById(R.id.btn_title_password_off).setVisibility(View.GONE);
			dialog.activity.setPassword(password);
		}
		dialog.resetDialog();
		dialog.passwordInput.setText("");
		dialog.retypeInput.setText("");
		dialog.passwordInput.setError(null);
	}

	final void resetDialog() {
		// dismissDialog throws IllegalArgumentException if dialog 1 was never shown through
		// showDialog.
		activity.dismissDialog(1);
		passwordInput.setText("");
		retypeInput.setText("");
		passwordInput.setError(null);
	}
}
