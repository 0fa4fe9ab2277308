/*
 * Tracker whose two tracking calls do nothing and start no tasks; Tracker.getInstance returns it.
 */
package com.belsanor.backup.util;

final class NoOpTracker extends Tracker {
	
	@Override
	public final void trackEvent(final String action, final String category, final String label) {
		
	}
	
	@Override
	public final void trackPageView(final String pageName) {
		
	}
}
