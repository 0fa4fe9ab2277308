/*
 * Records on a background thread that the licence agreement was accepted, by storing accepted_eula
 * as true in the default preferences. Its blocking commit does not hold up the UI thread.
 */
package com.belsanor.backup.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

final class EulaAcceptTask extends AsyncTask<Object, Void, Void> {
	
	private final Context context;
	
	EulaAcceptTask(final Context context) {
		this.context = context;
	}
	
	@Override
	protected final Void doInBackground(final Object... params) {		
		final SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("accepted_eula", true).commit();
		return null;
	}

}
