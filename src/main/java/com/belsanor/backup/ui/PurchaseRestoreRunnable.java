package com.belsanor.backup.ui;

/**
 * Restores the purchases once if needed, then looks up the premium state. Runs off the UI
 * thread; the premium state comes back through the activity's handler.
 */
final class PurchaseRestoreRunnable implements Runnable {

	private PurchaseActivity activity;

	PurchaseRestoreRunnable(PurchaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.restoreTransactionsIfNeeded();
		activity.checkPurchaseState();
	}
}
