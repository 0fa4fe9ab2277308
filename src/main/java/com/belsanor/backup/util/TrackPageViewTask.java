/*
 * Background task that writes a page view to the debug log as "Tracker.trackPageView: " followed
 * by the page name, logging a warning if that fails.
 */
package com.belsanor.backup.util;

import android.os.AsyncTask;
import android.util.Log;

final class TrackPageViewTask extends  AsyncTask<Void, Void, Void> {
	
	/**Instance Attributes**/
	private final String pageName;
	
	private Tracker tracker;
	
	TrackPageViewTask(final Tracker tracker, final String pageName) {
		this.tracker = tracker;
		this.pageName = pageName;
	}
	
	@Override
	protected final Void doInBackground(final Void... params) {
		return logPageView();
	}
	
	private Void logPageView() {
		try {
			Log.d("com.belsanor.backup", Tracker.TAG + ".trackPageView: " + pageName);
		}
		catch(Exception e) {
			Log.w("com.belsanor.backup", Tracker.TAG + ".trackPageView error: " + pageName, e);
		}
		
		return null;
	}
}
