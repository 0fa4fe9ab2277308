/*
 * Process-wide tracker obtained through getInstance. Debuggable builds, and calls that arrive with
 * no context before any instance exists, get the NoOpTracker. Otherwise one Tracker is created on
 * the first call and reused after that. Its trackEvent and trackPageView each start a background
 * task that logs the call.
 */
package com.belsanor.backup.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

public class Tracker {
	/**Static Constants**/
	static final String TAG = Tracker.class.getSimpleName();
	
	private static Tracker instance;
	private static Tracker nullTracker = new NoOpTracker();
	
	private Context appContext;

	/**
	 * Does no setup and keeps no context; NoOpTracker's implicit constructor reaches it.
	 */
	Tracker() {
		this(null);
	}
	
	/**************************************************
	 * Create Operations
	 **************************************************/

	public static Tracker getInstance(final Context context) {
		/*Don't react on DEBUG builds.*/
		if (PackageUtils.isDebuggable(context)) return nullTracker;
		if (instance == null) {
			// The no-op tracker is returned without being cached, so a later call that has a
			// context can still create the real instance.
			if (context == null) {
				/* We won't create a new Tracker instance 
				 * without a context.
				 */
				return nullTracker;
			}
			instance = new Tracker(context);
		}
		return instance;			
	}
	
	private Tracker(final Context context) {
		if (context != null) {
			appContext = context.getApplicationContext();
			Log.d("com.belsanor.backup", TAG + ": Initializing");
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			// firstRun defaults to true, so the provider scan runs only while the key is absent or
			// true. Committing false afterwards stops it from running again on later
			// constructions.
			if (prefs.getBoolean("firstRun", true)) {
				Log.d("com.belsanor.backup", TAG + " firstRun");
				final ArrayList<String> providers = PackageUtils.listProviderAuthorities(context);

                new ProvidersScanTask(this).execute(providers.toArray(new String[providers.size()]));
			
				prefs.edit().putBoolean("firstRun", false).commit();
			}
		}
	}
	
	public void trackEvent(final String action, final String category, final String label) {
		new TrackEventTask(this, action, category, label).execute();
	}
	
	public void trackPageView(final String pageName) {
		new TrackPageViewTask(this, pageName).execute();
	}

}
