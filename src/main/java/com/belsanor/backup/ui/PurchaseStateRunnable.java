/*
 * Runnable that carries a premium flag captured at construction and applies it when run.
 */
package com.belsanor.backup.ui;

/**
 * Applies the premium state on the UI thread: once premium is bought there is nothing left to buy
 * here, so the screen closes.
 */
final class PurchaseStateRunnable implements Runnable {

	private PurchaseActivity activity;
	private final boolean premium;

	PurchaseStateRunnable(PurchaseActivity activity, final boolean premium) {
		this.activity = activity;
		this.premium = premium;
	}

	@Override
	public final void run() {
		// A false flag leaves the screen open and changes nothing.
		if (premium) {
			activity.finish();
		}
	}
}
