package com.belsanor.backup;

import android.util.Log;

import org.acra.a.d;

final class CrashReportListener implements d {
	private BackupApplication app;
	
	CrashReportListener(final BackupApplication app) {
		this.app = app;
	}

	@Override
	public final void a(final org.acra.d report) {
		// Both Exception and OutOfMemoryError are caught, so a failed send never escapes the crash
		// callback.
		try { BackupApplication.sendBugReport(report); }
		catch(Exception e) { Log.e("com.belsanor.backup", e.getMessage(), e); }		
		catch(OutOfMemoryError e) { Log.e("com.belsanor.backup", e.getMessage(), e); }		
	}
}
