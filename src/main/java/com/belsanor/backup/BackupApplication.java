/*
 * Application subclass that sets up crash reporting and chooses the backup engine at start-up.
 * onCreate starts ACRA and swaps its senders for a CrashReportListener, which calls the static
 * sendBugReport to mail each report. Any exception or out-of-memory error during that setup is
 * only logged, so start-up still reaches the engine choice. The engine is a VersionLicense in
 * debuggable builds and a LocalBackupEngine otherwise, and callers read it through
 * getBackupEngine. The constructor stores the instance in a static field so that static helpers
 * can reach a Context.
 */
package com.belsanor.backup;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belsanor.backup.license.License;
import com.belsanor.backup.license.LocalBackupEngine;
import com.belsanor.backup.license.VersionLicense;
import com.belsanor.backup.jsse.BugReportMailer;
import com.belsanor.backup.util.PackageUtils;

import java.util.Random;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;

/**
 * ACRA gathers the fields listed in customReportContent into every crash report.
 */
@org.acra.annotation.ReportsCrashes(formKey = "", customReportContent = {ReportField.APP_VERSION_CODE,
		ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.USER_APP_START_DATE,
		ReportField.FILE_PATH, ReportField.AVAILABLE_MEM_SIZE, ReportField.BRAND, ReportField.BUILD,
		ReportField.CRASH_CONFIGURATION, ReportField.DISPLAY, ReportField.ENVIRONMENT, ReportField.INITIAL_CONFIGURATION,
		ReportField.TOTAL_MEM_SIZE, ReportField.USER_APP_START_DATE, ReportField.USER_CRASH_DATE, ReportField.STACK_TRACE,
		ReportField.DEVICE_ID})
public class BackupApplication extends Application {
	
	// Read by getAppContext, and through it by getLocalizedString and sendBugReport, which have no
	// Context of their own.
	private static BackupApplication instance = null;
	
	/**************************************************
	 * Members Implementation
	 **************************************************/

	private License backupEngine;
	
	/**
	 * Default Constructor
	 */
	public BackupApplication() {
		instance = this;
	}

	public static Context getAppContext() {
		if (instance == null) instance = new BackupApplication();
		return instance;
	}
	
	public static String getLocalizedString(int id) {
		return getAppContext().getString(id);
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        
        Log.i("com.belsanor.backup", "Build: " + Build.VERSION.SDK_INT);
        try {
        	try {
		        ACRA.init(this);
		        // Removing ACRA's default senders first leaves CrashReportListener as the only
		        // sender, so every report goes through sendBugReport.
		        ErrorReporter.getInstance().removeAllReportSenders();
		        ErrorReporter.getInstance().setReportSender(new CrashReportListener(this));
        	}
    		catch(Exception e) { Log.e("com.belsanor.backup", e.getMessage(), e); }	        
        }
		catch(OutOfMemoryError e) { Log.e("com.belsanor.backup", e.getMessage(), e); }
		// isDebuggable picks the engine, and getBackupEngine returns null until this line has run.
		backupEngine = PackageUtils.isDebuggable(this) ? new VersionLicense(this) : new LocalBackupEngine(this);
    }
    
	/* Sends a crash report by e-mail. */
	public static void sendBugReport(org.acra.CrashReportData report){
		BugReportMailer mailer = new BugReportMailer("bugreport@mail.example", "PASSWORD_PLACEHOLDER");
		String mailBody;
		
		try {
			String appVersion = report.getProperty(ReportField.APP_VERSION_NAME, "");
			String phoneModel = report.getProperty(ReportField.PHONE_MODEL, "");
			String deviceId = report.getProperty(ReportField.DEVICE_ID, "");
	
		    TelephonyManager telMan = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		    String subscriberID = null;
		    String deviceID = null;
		    // Since Android 10 these ids are refused to ordinary applications; the generic id is used then.
		    try {
		    	subscriberID = telMan.getSubscriberId();
		    	deviceID = telMan.getDeviceId();
		    } catch (SecurityException e) { }
		    // A new random value is made on each call, so it differs from one report to the next.
		    String genericID = "" + new Random().nextLong();
		     
		    // The ID in the mail is ACRA's DEVICE_ID when that is non-empty, else the subscriber
		    // id, else the telephony device id, else the random value. Example: with an empty
		    // DEVICE_ID and both telephony calls refused, a number such as 8123456789 is sent.
		    String information;
		    if ( subscriberID != null ) information = subscriberID;
		    else information = (deviceID != null) ? deviceID : genericID;
	
		    mailBody = "Sample App bug report. Version = " + appVersion +
		    		" Model = " + phoneModel + " ID = " + (!deviceId.equals("") ? deviceId : information);
			// The summary line and the full report text go to the mailer, and any exception it
			// throws falls to the catch below and is only logged.
			mailer.send(mailBody, report.toString(), 
					"bugreport@mail.example",
					"support@mail.example", "");
		} 
		catch (Exception e) {
			Log.e("com.belsanor.backup", e.getMessage(), e);
		}
	}

	/**************************************************
	 * Properties
	 **************************************************/

	public final License getBackupEngine() {
		return backupEngine;
	}
}
