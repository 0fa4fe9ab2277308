/*
 * Updates four views owned by LicenseActivity in one step. The activity's progressBar, statusText,
 * checkButton and buyButton fields must already be bound when it runs.
 */
package com.belsanor.backup.ui;

import android.view.View;

import com.belsanor.backup.pro.R;

/**
 * Shows the not-licensed state: the spinner goes, both buttons come back. Must run on the UI
 * thread.
 */
final class DontAllowRunnable implements Runnable {

	private LicenseActivity activity;

	DontAllowRunnable(LicenseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.progressBar.setVisibility(View.GONE);
		activity.statusText.setText(R.string.license_not_licensed);
		activity.checkButton.setVisibility(View.VISIBLE);
		activity.buyButton.setVisibility(View.VISIBLE);
	}
}
