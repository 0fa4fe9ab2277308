/*
 * Background task that writes one tracked event to the debug log. Example: action "open", category
 * "menu", label "backup" logs "Tracker.trackEvent: open, menu, backup, 0"; a failure while logging
 * is written as a warning.
 */
package com.belsanor.backup.util;

import android.os.AsyncTask;
import android.util.Log;

final class TrackEventTask extends  AsyncTask<Void, Void, Void> {
	
	/**Instance Attributes**/
	private final String action;
	private final String category;
	private final String label;
	/**
	 * Fixed at 0 by the only constructor; it appears as the last item of each log line.
	 */
	private final int value;
	
	private Tracker tracker;
	
	TrackEventTask(final Tracker tracker, 
			final String action, final String category, final String label) {
		this.tracker = tracker;
		this.action = action;
		this.category = category;
		this.label = label;
		this.value = 0;
	}
	
	@Override
	protected final Void doInBackground(final Void... params) {
		return logEvent();
	}
	
	private Void logEvent() {
		try {
			Log.d("com.belsanor.backup", Tracker.TAG + ".trackEvent: " + action + ", " + category + ", " + label + ", " + value);
		}
		catch(Exception e) {
			Log.w("com.belsanor.backup", Tracker.TAG + ".trackEvent error: " + 
					action + ", " + category + ", " + label + ", " + value, e);
		}
		
		return null;
	}
}
