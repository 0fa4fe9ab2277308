/*
 * ACRA report sender that hands each crash report to BackupApplication.sendBugReport. It logs any
 * exception or out-of-memory error, so a failed send never throws back into ACRA.
 */
package com.belsanor.backup;

import android.util.Log;

import org.acra.sender.ReportSender;

final class CrashReportListener implements ReportSender {
	private BackupApplication app;
	
	CrashReportListener(final BackupApplication app) {
		this.app = app;
	}

	@Override
	public final void send(final org.acra.CrashReportData report) {
		try { BackupApplication.sendBugReport(report); }
		catch(Exception e) { Log.e("com.belsanor.backup", e.getMessage(), e); }		
		catch(OutOfMemoryError e) { Log.e("com.belsanor.backup", e.getMessage(), e); }		
	}
}
