/*
 * Relays billing service callbacks to the purchase activity by setting its flags and refreshing
 * its billing views. A support check either marks the activity connected or shows dialog 2. Only a
 * PURCHASED state change triggers a refresh, and purchase results are just logged. A successful
 * restore stores db_initialized in the activity's preferences and marks the database ready, and
 * every restore outcome then marks the restore finished and refreshes the views.
 */
package com.belsanor.backup.ui;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.util.Log;

import com.belsanor.backup.billing.PurchaseObserverBase;
import com.belsanor.backup.provider.BillingResult;
import com.belsanor.backup.provider.PurchaseState;
import com.belsanor.backup.service.RequestPurchaseRequest;

final class PurchaseCallback extends PurchaseObserverBase {

	private PurchaseActivity activity;

	public PurchaseCallback(final PurchaseActivity _activity,
			final Handler handler) {
		super(_activity, handler);
		this.activity = _activity;
	}

	@Override
	public final void onBillingSupported(final boolean supported) {
		Log.i("com.belsanor.backup", PurchaseActivity.TAG + " supported: " + supported);
		// When billing is supported, the activity is told and its flag is set before updateBillingViews
		// runs. When it is not, dialog 2 is shown and nothing is refreshed.
		if (supported) {
			this.activity.connected = true;
			this.activity.billingSupported = supported;
			this.activity.updateBillingViews();
		} else {
			this.activity.showDialog(2);
		}
	}

	@Override
	public final void onPurchaseStateChanged(
			final PurchaseState _purchaseState, final String itemId) {
		Log.i("com.belsanor.backup", PurchaseActivity.TAG + ".onPurchaseStateChange() itemId: " + itemId
				+ " " + _purchaseState);
		// Any other state is only logged; the views are refreshed for PURCHASED alone.
		if (_purchaseState == PurchaseState.PURCHASED) {
			this.activity.updateBillingViews();
		}
	}

	@Override
	public final void onPurchaseResult(
			final RequestPurchaseRequest requestPurchaseRequest,
			final BillingResult billingResult) {
		// requestPurchaseRequest must be non-null, because its itemId is read to build this log
		// line.
		Log.d("com.belsanor.backup", PurchaseActivity.TAG + " "
				+ requestPurchaseRequest.itemId + ": " + billingResult);
		// No branch changes any state; the result only decides which message is logged.
		if (billingResult == BillingResult.RESULT_OK) {
			Log.i("com.belsanor.backup", PurchaseActivity.TAG
					+ ": purchase was successfully sent to server");
		} else if (billingResult == BillingResult.RESULT_USER_CANCELED) {
			Log.i("com.belsanor.backup", PurchaseActivity.TAG
					+ ": user canceled purchase");
		} else {
			Log.i("com.belsanor.backup", PurchaseActivity.TAG
					+ ": purchase failed");
		}
	}

	@Override
	public final void onRestoreCompleted(final BillingResult res) {
		if (res == BillingResult.RESULT_OK) {
			Log.d("com.belsanor.backup", PurchaseActivity.TAG
					+ ": completed RestoreTransactions request");
			// Mode 0 is Context.MODE_PRIVATE, so the flag is stored in the activity's own
			// preference file.
			final SharedPreferences prefs = this.activity.getPreferences(0);
			final Editor edit = prefs.edit();
			edit.putBoolean("db_initialized", true);
			// commit() writes synchronously, so the flag is saved before setDbReady runs.
			edit.commit();
			this.activity.setDbReady();
		} else {
			Log.d("com.belsanor.backup", PurchaseActivity.TAG +
					".RestoreTransactions error: " + res);
		}
		// These two calls run on success and failure alike, so the restore counts as finished and
		// the views refresh even when the request failed.
		this.activity.setRestoreReady();
		this.activity.updateBillingViews();
	}

}
