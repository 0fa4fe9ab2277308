/*
 * Runnable that calls two PurchaseActivity steps on whatever thread runs it.
 */
package com.belsanor.backup.ui;

/**
 * Restores the purchases once if needed, then looks up the premium state. Posted to the UI
 * thread on every start, since the restore shows a toast.
 */
final class PurchaseRestoreRunnable implements Runnable {

	private PurchaseActivity activity;

	PurchaseRestoreRunnable(PurchaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The order is fixed: any restore that is needed starts before the premium state is
		// checked.
		activity.restoreTransactionsIfNeeded();
		activity.checkPurchaseState();
	}
}
