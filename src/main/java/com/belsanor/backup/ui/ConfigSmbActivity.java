package com.belsanor.backup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.backup.BackupApplication;
import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.provider.BackupTaskTable;
import com.belsanor.backup.pro.R;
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

@Deprecated
/**
 * Activity used to configure a task that uses an SMB share.
 */
public class ConfigSmbActivity extends Activity implements ResultCallback {
	
	private long taskId;
	private BackupTask task;
	private SmbConfig location;
	private String operation;
	
	private static ConfigCheckTask connectTask;
	private static ProgressDialog progressDialog;
	
	private static final String SAVED_STATE = "com.belsanor.backup.ui.SMB_LOCATION_STATE";
	private static final String SAVED_STATE_PATH = "com.belsanor.backup.ui.SMB_PATH";
	private static final String SHOW_SCAN_HOSTS_DIALOG = "com.belsanor.backup.ui.SMB_SHOW_SCAN_HOSTS_DIALOG";
	
	// the location is being created
	private static final int CREATE_STATE = 1;
	
	// the user was browsing to set the path
	private static final int PATH_SELECTED_STATE = 2;
	
	// the activity was created from existing data
	private static final int EDIT_STATE = 0;
	private int locationState;
	
	// View elements
	EditText workgroupEdit;
	EditText hostEdit;
	TextView pathView;
	private EditText locationNameEdit;
	private EditText usernameEdit;
	private EditText passwordEdit;

	AlertDialog scanHostsDialog = null;
	protected SubnetScanner hostScanner = null;
	
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_smb);
		Tracker.getInstance(this).trackPageView("/Config/Smb");
		
		final Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		
		// views
		locationNameEdit = (EditText) findViewById(R.id.txt_location_name);
		workgroupEdit = (EditText) findViewById(R.id.txt_location_workgroup);
		hostEdit = (EditText) findViewById(R.id.txt_location_host);
		pathView = (TextView) findViewById(R.id.txt_location_path);
		usernameEdit = (EditText) findViewById(R.id.txt_location_username);
		passwordEdit = (EditText) findViewById(R.id.txt_location_password);
		locationNameEdit.setSelected(true);

        // When network scanning is disabled, the scan button is hidden.
        if (((BackupApplication) this.getApplicationContext()).getBackupEngine().isNetworkScanDisabled()){
            findViewById(R.id.btn_scanNetwork).setVisibility(View.GONE);
        }
		
		// task id
		taskId = getIntent().getLongExtra("com.belsanor.backup.TASK_ID", 0);
		task = BackupTask.load(getContentResolver(), taskId);
		
		// operation
		operation = intent.getStringExtra("com.belsanor.backup.Operation");
		// Without an operation or an existing task there is nothing to configure.
		if (operation == null && task == null) {
			finish();
			return;
		}
		
		// initialize state
		locationState = task == null ? CREATE_STATE : EDIT_STATE;
		// A saved state takes precedence over the one derived from whether the task exists.
		if (savedInstanceState != null) {
			locationState = savedInstanceState.getInt(SAVED_STATE, locationState);
		}
		
		switch (locationState) {
		case CREATE_STATE:
			findViewById(R.id.txt_location_path_title).setVisibility(View.GONE);
			pathView.setVisibility(View.GONE);
			findViewById(R.id.btn_browse).setVisibility(View.GONE);
			workgroupEdit.setText("");
			hostEdit.setText("");
			usernameEdit.setText("");
			passwordEdit.setText("");
			break;
			
		case PATH_SELECTED_STATE:
			// PATH_SELECTED_STATE can only come from the saved bundle, since the initial state is
			// CREATE_STATE or EDIT_STATE, so savedInstanceState is non-null here.
			String path = savedInstanceState.getString(SAVED_STATE_PATH);
			pathView.setText(path);
			break;
			
		case EDIT_STATE:
			location = loadLocation();
			if (location == null) {
				finish();
				return;
			}
			populateFields();
			break;
		}
		
		// Setup info panel bar on top of the screen
		UiUtils.setupInfoPanel(this,
				R.string.help_configsmb_title_collapse,
				R.string.help_configsmb_title_unwrap,
				R.string.help_configsmb_description, "ConfigSmb");

		// Show the progress dialog again if the connection check is still running, and take its result
		if (connectTask != null && connectTask.getStatus() == AsyncTask.Status.RUNNING) {
			connectTask.setTarget(this);
			progressDialog = ProgressDialog.show(this, null, getString(R.string.account_connecting), false);
		}
	}


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests an 8-bit-per-channel window surface.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();

		// In EDIT_STATE all fields are populated again once the path was cleared (a cancelled
		// browse or a failed check); otherwise the user's edits stay when the screen comes back
		if (locationState == EDIT_STATE && TextUtils.isEmpty(pathView.getText())) {
			populateFields();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVED_STATE, locationState);
		if (locationState == PATH_SELECTED_STATE) {
			outState.putString(SAVED_STATE_PATH, pathView.getText().toString());
		}

		// Try to dismiss progress dialog if it shown
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Remember whether the scan hosts dialog is shown
		if (scanHostsDialog != null && scanHostsDialog.isShowing()) {
			outState.putBoolean(SHOW_SCAN_HOSTS_DIALOG, true);
		} else {
			outState.putBoolean(SHOW_SCAN_HOSTS_DIALOG, false);
		}
		// An open host scan is stopped and its dialog dropped, because both belong to this
		// activity instance.
		if ((scanHostsDialog != null) && (scanHostsDialog.isShowing())) {
			// stop scanning
			if (hostScanner != null) {
				hostScanner.stop();
			}
			scanHostsDialog.dismiss();
			scanHostsDialog = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final String locationName = locationNameEdit.getText().toString();
		final String workgroup = workgroupEdit.getText().toString();
		final String host = hostEdit.getText().toString();
		final String path = pathView.getText().toString();
		final String username = usernameEdit.getText().toString();
		final String password = passwordEdit.getText().toString();
		// Re-inflating creates new views, so the field texts are read first and written back
		// afterwards. The info panel listeners must be attached again to the new drawer.
		setContentView(R.layout.activity_settings_smb);
		locationNameEdit = (EditText) findViewById(R.id.txt_location_name);
		locationNameEdit.setText(locationName);
		workgroupEdit = (EditText) findViewById(R.id.txt_location_workgroup);
		workgroupEdit.setText(workgroup);
		hostEdit = (EditText) findViewById(R.id.txt_location_host);
		hostEdit.setText(host);
		pathView = (TextView) findViewById(R.id.txt_location_path);
		pathView.setText(path);
		usernameEdit = (EditText) findViewById(R.id.txt_location_username);
		usernameEdit.setText(username);
		passwordEdit = (EditText) findViewById(R.id.txt_location_password);
		passwordEdit.setText(password);
		final TextView infoPanelTitle = (TextView)findViewById(R.id.info_bar_text_title);
		infoPanelTitle.setText(R.string.help_configsmb_title_collapse);
		final SlidingDrawer slidingDrawer = (SlidingDrawer) findViewById(R.id.info_panel_wrapper);
		slidingDrawer.setOnDrawerOpenListener(new ConfigSmbDrawerOpenListener(this));
		slidingDrawer.setOnDrawerCloseListener(new ConfigSmbDrawerCloseListener(this));
	}

	
	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK clears the path.
		if (resultCode == RESULT_OK) {
			final String path = data.getStringExtra("com.belsanor.backup.Path");
			if (!TextUtils.isEmpty(path)) {
				// setup login credentials, if any
				final String username = data.getStringExtra("NEW_USER");
				final String password = data.getStringExtra("NEW_PASSWORD");
				// Only the credentials that Browse returned replace the typed ones.
				if (username != null) {
					usernameEdit.setText(username);
				}
				if (password != null) {
					passwordEdit.setText(password);
				}
				
				try {
					final SmbFile file = new SmbFile(path);
					
					// a share is required
					if (file.getShare() == null) {
						final Context context = getApplicationContext();
						Toast.makeText(context, BackupApplication.getLocalizedString(R.string.configsmbactivity_there_is_no_share), Toast.LENGTH_LONG).show();
						return;
					}
					
					String shortPath = path.substring(path.indexOf("/" + file.getShare(), "smb://".length()));
					if (!shortPath.startsWith("/")) {
						shortPath = "/" + shortPath;
					}
					if (!shortPath.endsWith("/")) {
						shortPath = shortPath + "/";
					}
					
					pathView.setText(shortPath);
					// Reloads the task by id before the new location is built and checked.
					task = BackupTask.load(getContentResolver(), taskId);
					location = buildLocation();
					location.setDirectory(shortPath);
					
					findViewById(R.id.txt_location_path_title).setVisibility(View.VISIBLE);
					pathView.setVisibility(View.VISIBLE);
					findViewById(R.id.btn_browse).setVisibility(View.VISIBLE);
					locationState = PATH_SELECTED_STATE;
					// The check reports back through onCheckStarted when it starts and through onCheckFinished
					// with its result.
					new ConfigCheckTask(this, this).execute(location);
				} catch (MalformedURLException e) {
					Log.e("com.belsanor.backup", e.getMessage(), e);
				}
			}
		} else {
			pathView.setText("");
		}
	}


	/**
	 * Stores a reference to the current ConfigCheckTask so we are aware of it
	 * when the user re-opens the Activity, and shows the progress dialog.
     *
	 * @param ccl
	 *            The instance of the ConfigCheckTask.
	 */
	@Override
	public final void onCheckStarted(ConfigCheckTask ccl) {
		// Both fields are static so a recreated activity can see a check that is still running and
		// show the progress dialog again in onCreate.
		ConfigSmbActivity.connectTask = ccl;
		ConfigSmbActivity.progressDialog = ProgressDialog.show(this, null, getString(R.string.account_connecting),
				false);
	}


	/**
	 * Saves the task and opens ConfigEntityActivity (or BucketsActivity for a restore)
	 * if the configuration is valid.
	 *
	 * @param configValid
     *            The result of the config validation.
	 * @param config
	 * 				      config model returned by ConfigCheckTask, may be NULL.
	 * @see ConfigCheckTask
	 * @see ConfigEntityActivity
	 */
	@Override
	public final void onCheckFinished(boolean configValid, AbstractConfig config) {
		if (ConfigSmbActivity.progressDialog != null && ConfigSmbActivity.progressDialog.isShowing()) {
			ConfigSmbActivity.progressDialog.dismiss();
		}
		
		if (configValid && config != null) {
			if (task == null) {
				// we will need a new id when saving
				task = new BackupTask(); 
				// Inserts an empty row first so the task has an id. A null insert URI leaves the
				// id at 0.
				final Uri uri = this.getContentResolver().insert(BackupTaskTable.contentUri, task.toValues());
				task.id = uri == null ? 0 : ContentUris.parseId(uri);
				Toast.makeText(this.getApplicationContext(), R.string.toast_account_saved, Toast.LENGTH_SHORT).show();
			}
			task.displayName = config.getName();
			try {
				// If the config cannot be stored, nothing is written and the activity stays open.
				// The progress dialog is already dismissed.
				task.transportInfo.setConfig(config);
			} catch (IOException e) {
				Log.e("com.belsanor.backup", e.getMessage(), e);
				return;
			}
			
			getContentResolver().update(task.getUri(), task.toValues(), null, null);

            Intent configIntent;
            if ("restore".equals(operation)) {
                // A restore clears the task's entities before BucketsActivity opens.
                task.clearEntities(this);
                configIntent = new Intent(this, BucketsActivity.class);
            } else {
                configIntent = new Intent(this, ConfigEntityActivity.class);
            }
			configIntent.putExtra("com.belsanor.backup.TASK_ID", task.id);
			startActivity(configIntent);
			finish();
		} else {
			// Clearing the path means a new location in CREATE_STATE goes back to Browse on the
			// next OK.
			pathView.setText("");
		}
	}
	
	
	/**
	 * Starts the activity Browse and asks it to return the remote location selected by the user.
	 *
	 * @param v {@link View}
	 */
	public void onBrowseClick(final View v) {
		final SmbConfig location = buildLocation();	
		if (location != null) {	
			// Browsing always starts at the share root, whatever path is shown.
			location.setDirectory("/");
			final Intent intent = BrowseActivity.createIntent(this, location);
			startActivityForResult(intent, 0);
		}
	}
	
	/**
	 * Tries to connect to the server using the building information. If is not possible to build the
	 * {@link SmbConfig}, nothing happens.
	 *
	 * When a new location has no path yet, the Browse activity is started instead.
	 *
	 * @param v {@link View}
	 */
	public void onOkClick(final View v) {
		final SmbConfig location = buildLocation();
		if (location != null) {
			Log.d("com.belsanor.backup", "pathView:"+pathView.getText());
			// The first OK for a new location with no path opens Browse instead of checking the
			// connection. The path comes back in onActivityResult.
			if (locationState == CREATE_STATE && TextUtils.isEmpty(this.pathView.getText().toString())) {
				final Intent intent = BrowseActivity.createIntent(this, location);
                startActivityForResult(intent, 0);
			} else {
				new ConfigCheckTask(this, this).execute(location);
			}
		}
	}
	
	/**
	 * Cancels the operation.
	 *
	 * @param v {@link View}
	 */
	public void onCancelClick(final View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	
	
	/**
	 * Handles a click on the home button.
	 *
	 * @param v {@link View}
	 */
	public void onHomeClick(final View v) {
		UiUtils.startMainActivity(this);
	}
	
	
	/**
	 * Scan for available hosts.
	 *
	 * @param view {@link View}
	 */
	public void onScanNetworkClick(final View view) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_choose_host));
        final ConfigSmbAdapter adapter = new ConfigSmbAdapter(this, this);

        scanHostsDialog = builder.create();
        View dialogView = ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.hosts_loader, null);
        ListView hostsList = (ListView)dialogView.findViewById(R.id.lvHosts);
        hostsList.setAdapter(adapter);

		ProgressBar hostsLoadingProgressBar = (ProgressBar)dialogView.findViewById(R.id.progress_host_loading);
		Drawable drawable = getResources().getDrawable(R.drawable.progress_bar_bacground);
		Drawable progressPercentage = getResources().getDrawable(R.drawable.progress_bar_progress);
		// The clip layer shows the progress image in proportion to the bar's level, filling from
		// the left.
		ClipDrawable clipDrawable = new ClipDrawable(progressPercentage, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {drawable, clipDrawable});
		// ProgressBar finds its layers by these ids, so they must be set before the drawable is
		// assigned.
		layerDrawable.setId(0, android.R.id.background);
		layerDrawable.setId(1, android.R.id.progress);
		hostsLoadingProgressBar.setProgressDrawable(layerDrawable);

        scanHostsDialog.setView(dialogView);
        scanHostsDialog.setOnCancelListener(new ConfigSmbCancelListener(this));
		hostsList.setOnItemClickListener(new ConfigSmbItemClickListener(this));

        scanHostsDialog.show();
        scanHosts(adapter, hostsLoadingProgressBar);
	}
	
	
	/**
	 * Builds an {@link SmbConfig} with the fields that can be changed.
	 * At this point some fields can be empty (like path).
	 *
	 * @return If it is possible to built the policy, it returns it.
	 * Otherwise it returns a NULL location.
	 */
	private SmbConfig buildLocation() {
		String workgroup = workgroupEdit.getText().toString();
		String host = hostEdit.getText().toString();
		final String path = pathView.getText().toString();
		
		SmbConfig result;
		
		if (TextUtils.isEmpty(host)) {
			hostEdit.setError(getString(R.string.error_location_host_empty));
			hostEdit.requestFocus();
		} else {
			hostEdit.setError(null);
		}
		
		if (TextUtils.isEmpty(host) && TextUtils.isEmpty(workgroup)) {
			workgroupEdit.setError(getString(R.string.error_location_workgroup_empty));
			workgroupEdit.requestFocus();
		} else {
			workgroupEdit.setError(null);
		}
		
		// No config is built without a host, even when a workgroup is given. The workgroup error
		// shows only when both fields are empty.
		if (TextUtils.isEmpty(host)) {
			result = null;
		} else {
			// ensure correct format of workgroup and host (smb://)
			if (TextUtils.isEmpty(workgroup)) {
				if (!host.startsWith("smb://")) {
					host = "smb://" + host;
				}
			} else if (!workgroup.startsWith("smb://")) {
				workgroup = "smb://" + workgroup;
			}
			final String correctHost = (!TextUtils.isEmpty(workgroup) && workgroup.startsWith("smb://") && !TextUtils
					.isEmpty(host) && host.startsWith("smb://")) ? host.substring(6) : host;
			
			// An empty path defaults to the share root "/".
			final String correctPath = TextUtils.isEmpty(path) ? "/" : path;
			
			result = new SmbConfig();
			final String name = locationNameEdit.getText().toString();
			// An empty name falls back to the default SMB location label.
			result.setName(TextUtils.isEmpty(name) ? getString(R.string.location_smb) : name);
			result.setUsername(usernameEdit.getText().toString());
			result.setPassword(passwordEdit.getText().toString());
			result.setWorkgroup(workgroup);
			result.setHost(correctHost);
			result.setDirectory(correctPath);
		}
		
		return result;
	}
	
	
	/**
	 * Puts all the fields from the location in the GUI.
	 */
	private void populateFields() {
		if (location != null) {
			locationNameEdit.setText(location.getName());
			workgroupEdit.setText(location.getWorkgroup());
			hostEdit.setText(location.getHost());
			pathView.setText(location.getDirectory());
			usernameEdit.setText(location.getUsername());
			passwordEdit.setText(location.getPassword());
		}
	}

	
	/**
	 * Loads the {@link SmbConfig} from the task.
	 *
	 * @return The {@link SmbConfig} loaded from the task.
     *              If it is not possible to load it returns NULL.
	 */
	private SmbConfig loadLocation() {
		try {
			// Any read or type failure returns null, and onCreate then closes the activity.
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
	 * Start scan available hosts.
	 *
	 * @param adapter {@link ConfigSmbAdapter}
	 * @param progressBar {@link ProgressBar}
	 */
	private void scanHosts(final ConfigSmbAdapter adapter, final ProgressBar progressBar) {
		hostScanner = SubnetScanner.getInstance();
		
		final String hostAddressStr = NetUtils.getLocalIpAddress();
		
		final String address = hostAddressStr == null ? "0.0.0.0" : hostAddressStr;

        final String [] split = address.split("\\.");
		final int octet1 = Integer.parseInt(split[0]);
        final int octet2 = Integer.parseInt(split[1]);
        final int octet3 = Integer.parseInt(split[2]);
        final int octet4 = Integer.parseInt("0");
		hostScanner.setAddress(octet1, octet2, octet3, octet4);
		hostScanner.initRange();

        // Splitting on runs of non-digits gives {"137", "138", "139", "445"}, the NetBIOS and SMB
        // ports.
        final String [] ports = "137, 138, 139, 445".split("\\D+");

        final int[] intPorts = new int[ports.length];
        for (int i = 0 ; i < ports.length; i++) {
            intPorts[i] = Integer.parseInt(ports[i].trim());
        }
        hostScanner.setPorts(intPorts);

		hostScanner.setCallback(new ProgressHandler(this, adapter, progressBar));
		// Stops a scan left running from an earlier dialog before a new thread is started on the
		// shared instance.
		if (hostScanner.isRunning()) {
			hostScanner.stop();
		}
		if (!hostScanner.isRunning()) {
			new Thread(hostScanner).start();
		}
	}
}
