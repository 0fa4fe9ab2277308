/*
 * Runs on a background thread over the provider authorities it is given, building one page path
 * for each, and returns nothing.
 */
package com.belsanor.backup.util;

import android.os.AsyncTask;

final class ProvidersScanTask extends AsyncTask<String, Void, Void> {
	
	private Tracker tracker;
	
	ProvidersScanTask(final Tracker tracker) {
		this.tracker = tracker;
	}
	
	@Override
	protected final Void doInBackground(final String... providers) {
		for (String str : providers) {
			// The page path is built but not tracked
			String pagePath = "/Providers/" + str;
		}
		return null;
	}
}
