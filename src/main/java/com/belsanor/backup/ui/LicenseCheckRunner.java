/*
 * Updates the license screen for one license-check error code, run as a Runnable. It first hides
 * the progress bar and both buttons. A check still in progress shows the progress bar again. Any
 * other code is logged by name and shows the license error text, leaving both buttons hidden.
 */
package com.belsanor.backup.ui;

import android.util.Log;
import android.view.View;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.belsanor.backup.pro.R;

final class LicenseCheckRunner implements Runnable {

	private final LicenseCheckerCallback.ApplicationErrorCode result;
	private LicenseActivity activity;

	LicenseCheckRunner(LicenseActivity activity, final LicenseCheckerCallback.ApplicationErrorCode result) {
		this.activity = activity;
		this.result = result;
	}

	@Override
	public final void run() {
		activity.progressBar.setVisibility(View.GONE);
		activity.buyButton.setVisibility(View.GONE);
		activity.checkButton.setVisibility(View.GONE);
		switch (result) {
			case CHECK_IN_PROGRESS: {
				activity.progressBar.setVisibility(View.VISIBLE);
				break;
			}
			default: {
				Log.e("com.belsanor.backup", result.name());
				activity.statusText.setText(R.string.license_check_error);
				break;
			}
		}
	}
}
