/*
 * Lets the user enter or edit the SMB location of a backup task, and saves it only after a
 * connection check succeeds. onCreate loads the task named by the intent and fills the host,
 * workgroup, user, password and path fields in one of three ways: empty, from the stored config,
 * or from saved state after a browse. onBrowseClick sends a location rooted at "/" to
 * BrowseActivity, and onActivityResult cuts the chosen URL down to its share path and runs a
 * ConfigCheckTask, whose results come back through onCheckStarted and onCheckFinished. A
 * successful check writes the task row and opens ConfigEntityActivity, while showHostsDialog lists
 * hosts found by the shared SubnetScanner. The static check task and progress dialog outlive a
 * recreated instance, so a running check can report to the new one.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.provider.BackupTaskTable;
import com.belsanor.backup.scan.SubnetScanner;
import com.belsanor.backup.transport.ConfigCheckTask;
import com.belsanor.backup.transport.ResultCallback;
import com.belsanor.backup.util.NetUtils;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;

import jcifs.smb.SmbFile;

/**
 * The activity to create or modify an SMB/CIFS connection.
 * It checks the connection and allows browsing files on the remote host.
 */
@Deprecated
public class ConfigSmbActivityQuick extends Activity implements ResultCallback {

	/** The task has a saved location that is loaded for editing. */
	private static final int EDIT = 0;
	/** There is no task yet; all fields start empty. */
	private static final int INITIAL = 1;
	/** A path was chosen in the browser and the connection is being checked. */
	private static final int CONFIG_AFTER_BROWSE = 2;
	
	/**
	 * Static so it outlives the instance that started it; set in onCheckStarted and re-targeted in
	 * onCreate while it is still running.
	 */
	private static ConfigCheckTask connectTask;
	/**
	 * Shared like connectTask; a new dialog on the current window replaces it whenever a check is
	 * attached, and onCheckFinished and onSaveInstanceState dismiss it.
	 */
	private static ProgressDialog connectDialog;
	
	/**
	 * Created by showHostsDialog and set back to null once onSaveInstanceState dismisses it.
	 */
	AlertDialog hostsDialog = null;
	protected SubnetScanner hostScanner = null;

	
	/**
	 * One of EDIT, INITIAL or CONFIG_AFTER_BROWSE; saved across recreation and read before the
	 * fields are filled.
	 */
	private int state;
	private BackupTask task;
	
	String host;
	private String password;
	private String workgroup;
	private String username;
	private String path;
	/**
	 * Set only in the EDIT branch of onCreate.
	 */
	private SmbConfig location;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		setContentView(R.layout.activity_settings_smb_quick);
		
		Tracker.getInstance(this).trackPageView("/Config/Smb");		
		// A missing extra gives id 0; when no task loads, the screen starts in INITIAL and a new
		// task row is created after the first successful check.
		long taskId = getIntent().getLongExtra("com.belsanor.backup.TASK_ID", 0);
		task = BackupTask.load(getContentResolver(), taskId);
		state = (task == null) ? INITIAL : EDIT;
		
		// A saved state overrides the computed one, and this is the only way CONFIG_AFTER_BROWSE
		// reaches this method.
		if (savedInstanceState != null) {
			state = savedInstanceState.getInt("com.belsanor.backup.ui.SMB_LOCATION_STATE", state);
		}

		// CONFIG_AFTER_BROWSE can come only from savedInstanceState, so the last branch below may
		// read that bundle without a null check.
		if (state == INITIAL) {
			host = "";
			workgroup = "";
			username = "";
			password = "";
			path = "";
		} else if (state != CONFIG_AFTER_BROWSE) {
			// Here we just load saved location
			
			location = loadLocation();
			
			// loadLocation gives null on any read failure it catches, and the screen then closes
			// before the info panel and scan button are wired.
			if (location == null) {
				finish();
				return;
			}
			
			if (location!=null){
				host = location.getHost();
				workgroup =  location.getWorkgroup();
				username = location.getUsername();  
				password = location.getPassword();
				path = location.getDirectory();
			}
		} else {
			// After a browse the fields come back from the saved state.
			host = savedInstanceState.getString("com.belsanor.backup.ui.SMB_HOST");
			workgroup = savedInstanceState.getString("com.belsanor.backup.ui.SMB_WORKGROUP");
			username = savedInstanceState.getString("com.belsanor.backup.ui.SMB_USERNAME");
			password = savedInstanceState.getString("com.belsanor.backup.ui.SMB_PASSWORD");
			path = savedInstanceState.getString("com.belsanor.backup.ui.SMB_PATH");
		}
		
		UiUtils.setupInfoPanel(this, R.string.help_configsmb_title_collapse,
				R.string.help_configsmb_title_unwrap,
				R.string.help_configsmb_description,
				"ConfigSmb");		
		
		// The old progress dialog belonged to the old window. A check still running gets a new
		// dialog on this instance and reports to it; onCheckFinished later dismisses the dialog.
		if (connectTask !=null&& connectTask.getStatus() == AsyncTask.Status.RUNNING) {
			// Points the running check's results at this instance instead of the one being
			// replaced.
			connectTask.setTarget(this);
			connectDialog = ProgressDialog.show(this, null, getString(R.string.account_connecting), false);
	
		}		
		
        findViewById(R.id.btn_scanNetwork).setOnClickListener(new ConfigSmbRefreshClickListener(this));


		
	}

	/**
	 * Builds the host picker from an adapter-backed list, a progress bar with a clipped custom
	 * drawable, a cancel listener and an item-click listener. It then shows the picker and starts
	 * the scan with the same adapter and bar, so the scanner's ProgressHandler can fill and
	 * advance them. The dialog is kept in hostsDialog so onSaveInstanceState can stop the scan and
	 * dismiss it.
	 */
	static void showHostsDialog(ConfigSmbActivityQuick activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.title_choose_host));
		ConfigSmbQuickAdapter adapter = new ConfigSmbQuickAdapter(activity, activity);
		activity.hostsDialog = builder.create();
		View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.hosts_loader, null);
		ListView hostsList = (ListView) view.findViewById(R.id.lvHosts);
		hostsList.setAdapter(adapter);
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress_host_loading);
		Drawable background = activity.getResources().getDrawable(R.drawable.progress_bar_bacground);
		Drawable progressImage = activity.getResources().getDrawable(R.drawable.progress_bar_progress);
		// Clipped from the left, so the image grows horizontally with the progress
		ClipDrawable clip = new ClipDrawable(progressImage, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		LayerDrawable layers = new LayerDrawable(new Drawable[]{background, clip});
		// The ids tell ProgressBar which layer is the track and which layer to clip by the current
		// progress level.
		layers.setId(0, android.R.id.background);
		layers.setId(1, android.R.id.progress);
		progress.setProgressDrawable(layers);
		activity.hostsDialog.setView(view);
		activity.hostsDialog.setOnCancelListener(new ConfigSmbQuickCancelListener(activity));
		hostsList.setOnItemClickListener(new ConfigSmbServerSelectListener(activity));
		activity.hostsDialog.show();
		activity.scanHosts(adapter, progress);
	}
	
	/**
	 * The browser always starts at the root "/", whatever the path field holds, and the field
	 * itself stays unchanged; request code 0 returns through onActivityResult.
	 */
	public void onBrowseClick(View view) {		
		SmbConfig loc = buildLocation();
		if (loc != null) {
			loc.setDirectory("/");
			startActivityForResult(BrowseActivity.createIntent(this, loc), 0);
		}
		
	}

	
	private SmbConfig buildLocation() {
		SmbConfig loc = new SmbConfig();

	    if (TextUtils.isEmpty(path)) {
            path = "/";
        }
        
        if (TextUtils.isEmpty(workgroup)){
            if (!host.startsWith("smb://"))host = "smb://" + host;
        } else {
            if (!workgroup.startsWith("smb://"))workgroup = "smb://" + workgroup;
        }

        
        // After the step above, a non-empty workgroup always carries the prefix, so this strips
        // the host prefix only when a workgroup is set.
        if (!TextUtils.isEmpty(workgroup) && workgroup.startsWith("smb://") && !TextUtils.isEmpty(host) && host.startsWith("smb://")) {
            host = host.substring("smb://".length());
        }
        
		loc.setName("Windows Network");
		loc.setUsername(username);
		loc.setPassword(password);
		loc.setWorkgroup(workgroup);
		loc.setHost(host);
		loc.setDirectory(path);
		return loc;
	}

	/**
	 * Rebuilds the layout instead of restarting, so view listeners set in onCreate must be wired
	 * again here. The info panel is rewired by hand with its title reset to the collapse text, and
	 * the scan button gets ConfigSmbRescanClickListener rather than the listener onCreate uses.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// avoid activity restart on rotate
		super.onConfigurationChanged(newConfig);
		
		setContentView(R.layout.activity_settings_smb_quick);

       findViewById(R.id.btn_scanNetwork).setOnClickListener(new ConfigSmbRescanClickListener(this));

		final TextView infoTitle = (TextView) findViewById(R.id.info_bar_text_title);
		infoTitle.setText(R.string.help_configsmb_title_collapse);
		
		SlidingDrawer infoPanel = (SlidingDrawer) findViewById(R.id.info_panel_wrapper);
		infoPanel.setOnDrawerOpenListener(new ConfigSmbQuickDrawerOpenListener(this));
		infoPanel.setOnDrawerCloseListener(new ConfigSmbQuickDrawerCloseListener(this));
		
	}
	
	private void scanHosts(ConfigSmbQuickAdapter adapter, ProgressBar progress) {
        hostScanner = SubnetScanner.getInstance();
        
        String myDeviceAddress = NetUtils.getLocalIpAddress();
        if (myDeviceAddress == null){
        	myDeviceAddress = "0.0.0.0";
        }
        
        // Expects dotted IPv4 text; only the first three parts are parsed.
        String[] subnets = myDeviceAddress.split("\\.");

        int octet1=Integer.parseInt(subnets[0]);
        int octet2=Integer.parseInt(subnets[1]);
        int octet3=Integer.parseInt(subnets[2]);
        int octet4=Integer.parseInt("0");

        hostScanner.setAddress(octet1, octet2, octet3, octet4);
        
        hostScanner.initRange();
           
        // Splitting on runs of non-digits turns "137, 138, 139, 445" into the four ports 137, 138,
        // 139 and 445.
        String[] tokens = "137, 138, 139, 445".split("\\D+");
        int[] ports = new int[tokens.length];
        for (int i=0; i<tokens.length; i++ ) {
            String portString = tokens[i].trim();
            int port = Integer.parseInt(portString);
            ports[i] = port;
        }
        hostScanner.setPorts(ports);

        // ProgressHandler receives this dialog's adapter and bar, which ties the scan results to
        // this picker.
        hostScanner.setCallback(new ProgressHandler(this, adapter, progress));

        // A scan still running from an earlier dialog is stopped before a new thread starts.
        if(hostScanner.isRunning()) {
            hostScanner.stop();
        }
        
        if(!hostScanner.isRunning()) {
            Thread t = new Thread(hostScanner);
            t.start();
        }

        // The singleton is fetched again, given a fresh callback and stopped; a new thread starts
        // only if isRunning then reports false.
        hostScanner = SubnetScanner.getInstance();
        hostScanner.setCallback(new ProgressHandler(this, adapter, progress));
        hostScanner.stop();
        if(!hostScanner.isRunning()) {
            Thread t = new Thread(hostScanner);
            t.start();
        }
        
        
    }
	
	/**
	 * RESULT_OK with a non-empty path starts a check, and RESULT_OK with an empty path does
	 * nothing. Any other result clears path, so the next buildLocation uses "/".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(resultCode == Activity.RESULT_OK){
			
		
			String newPath = data.getStringExtra("com.belsanor.backup.Path");
			if (!TextUtils.isEmpty(newPath)) {
							 
				
				try {
		        	 
		        	 SmbFile sfn  = new SmbFile(newPath);
		        	 
		        	 /*
		        	  * Test for null Share name to detect fake shares
		        	  */
		        	 if(sfn.getShare() == null){
		        		 Toast.makeText(this.getApplicationContext(), BackupApplication.getLocalizedString(R.string.configsmbactivity_there_is_no_share), Toast.LENGTH_LONG).show();
		        		 return;
		        	 }
		        	 
		        	 // Recalculate path
		        	 String extractedShareSmb = newPath.substring(newPath.indexOf("/" + sfn.getShare(), "smb://".length()));
		        	 
		        	 if(!extractedShareSmb.startsWith("/")){
		        		 extractedShareSmb = "/"+extractedShareSmb;
		        	 }
		        	 
		        	 if(!extractedShareSmb.endsWith("/")){
		        		 extractedShareSmb = extractedShareSmb+"/";
		        	 }
		        	 
		        	 path = extractedShareSmb;
		        	 
		        	 
					 // The state is set before the check starts, so a recreation during the check
					 // restores the fields from saved state rather than reloading the stored
					 // location.
					 state = CONFIG_AFTER_BROWSE;
					 ConfigCheckTask checkCon = new ConfigCheckTask(this, this);
					 SmbConfig options = buildLocation();
					 checkCon.execute(options);
		        	 
				 } catch (MalformedURLException e) {
					 // A malformed URL is only logged, leaving path and state unchanged.
					 Log.e("com.belsanor.backup", e.getMessage(), e);
				 }
				
			}
		} else {
			path = "";
		}

	}
	
    public void onHomeClick(View v) {
        UiUtils.startMainActivity(this);
    }

	
	public void onCancelClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Deserialises the task's stored config; each caught failure is logged and yields null, which
	 * onCreate treats as a reason to close.
	 */
	private SmbConfig loadLocation() {
		try {
			return (SmbConfig) task.transportInfo.getConfig();
		} catch (StreamCorruptedException e) {
			Log.e("com.belsanor.backup", e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			Log.e("com.belsanor.backup", e.getMessage(), e);
		} catch (IOException e) {
			Log.e("com.belsanor.backup", e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			Log.e("com.belsanor.backup", e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * When the check succeeds with a report, a task that does not exist yet is inserted first so
	 * it gets an id. Its display name and serialised config are then written to the row, and
	 * ConfigEntityActivity opens for it. A failed check saves nothing and only dismisses the
	 * progress dialog.
	 */
	@Override
	public final void onCheckFinished(boolean success, AbstractConfig report) {
		if (success && report != null) {
			if (task == null) {
				task = new BackupTask();
				Uri uri = getContentResolver().insert(
						BackupTaskTable.contentUri, task.toValues());
				// parseId reads the trailing numeric segment of the returned URI; with no URI the
				// id falls back to 0.
				task.id = (uri == null) ? 0 : ContentUris.parseId(uri);
				Toast.makeText(getApplicationContext(), R.string.toast_account_saved, Toast.LENGTH_SHORT).show();					
			}
			
			task.displayName = report.getName();			
			try {
				task.transportInfo.setConfig(report);
			} catch (IOException e) {
				Log.e("com.belsanor.backup", e.getMessage(), e);
				return;
			}
			getContentResolver().update(task.getUri(), task.toValues(), null,
					null);

			// Ok to go to ConfigEntityActivity
	        Intent intent = new Intent(this, ConfigEntityActivity.class);
	        intent.putExtra("com.belsanor.backup.TASK_ID", task.id);
	        startActivity(intent);				
		}
		
		if(connectDialog !=null && connectDialog.isShowing()){
				connectDialog.dismiss();
		}
		
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The fields are saved for CONFIG_AFTER_BROWSE; the other states set them again in onCreate.
		outState.putInt("com.belsanor.backup.ui.SMB_LOCATION_STATE", state);
		outState.putString("com.belsanor.backup.ui.SMB_HOST", host);
		outState.putString("com.belsanor.backup.ui.SMB_WORKGROUP", workgroup);
		outState.putString("com.belsanor.backup.ui.SMB_USERNAME", username);
		outState.putString("com.belsanor.backup.ui.SMB_PASSWORD", password);
		outState.putString("com.belsanor.backup.ui.SMB_PATH", path);
		


		// The dialog belongs to the window being torn down; onCreate shows a new one if the check
		// is still running.
		if(connectDialog!=null&&connectDialog.isShowing()){
			connectDialog.dismiss();
		}		
		
		// Records whether the host picker was open, then stops the scan and dismisses and drops
		// the picker.
		if(hostsDialog != null && hostsDialog.isShowing()){
			outState.putBoolean("com.belsanor.backup.ui.SMB_SHOW_SCAN_HOSTS_DIALOG", true);	
		}else{
			outState.putBoolean("com.belsanor.backup.ui.SMB_SHOW_SCAN_HOSTS_DIALOG", false);
		}
		
		if(hostsDialog != null && hostsDialog.isShowing()){
			if(hostScanner != null){
				hostScanner.stop();
			}
			hostsDialog.dismiss();
			hostsDialog = null;
		}	
    }	
	
	@Override
	protected void onResume() {
		super.onResume();

	}
	
	/**
	 * Keeps the task in the static field so a recreated instance can reattach to it, and shows the
	 * progress dialog on this window.
	 */
	@Override
	public final void onCheckStarted(ConfigCheckTask info) {
		connectTask = info;
		connectDialog = ProgressDialog.show(this, null,
				getString(R.string.account_connecting), false);
	}	
	

}
