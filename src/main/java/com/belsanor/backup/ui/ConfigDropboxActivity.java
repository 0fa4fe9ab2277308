/*
 * Edits a Dropbox account (name, username, password and folder) for a backup task and checks it
 * before saving. onCreate loads the task named by the TASK_ID extra and picks a form state in
 * locationState: 0 fills the form from the task's stored config in onResume, 1 is a blank form for
 * a new task, and 2 shows a folder picked in BrowseActivity. OK reads the form and either opens
 * BrowseActivity first or runs a ConfigCheckTask, whose callbacks show a progress dialog and, on
 * success, insert or update the task row and open the next screen. The running check and its
 * dialog are held in static fields so a recreated instance can take them over.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.DropboxConfig;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.provider.BackupTaskTable;
import com.belsanor.backup.transport.ConfigCheckTask;
import com.belsanor.backup.transport.ResultCallback;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

import java.io.IOException;
import java.io.StreamCorruptedException;

@Deprecated
public class ConfigDropboxActivity extends Activity implements ResultCallback {
	/**
	 * Static so they outlive the activity instance: onCheckStarted sets both, onCheckFinished and
	 * onSaveInstanceState dismiss the dialog, and onCreate points a still-running task at the new
	 * instance.
	 */
	private static ProgressDialog sProgressDialog;
	private static ConfigCheckTask sAccountTask;

	private BackupTask task;
	private DropboxConfig account;
	/**
	 * True only when the operation is restore and the isFirst extra is set; it hides the name,
	 * title and path views and stops OK from opening the browser.
	 */
	private boolean isFirst;

	/**
	 * Saved in onSaveInstanceState and read back in onCreate, where it overrides the default
	 * worked out from the task.
	 */
	private int locationState;
	private int locationId;

	/**
	 * Only the value restore changes behaviour here: it enables isFirst and picks the screen
	 * opened after a successful check.
	 */
	private String operation;

	private TextView pathView;
	private EditText nameEdit;
	private TextView titleView;
	private EditText usernameEdit;
	private EditText passwordEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_settings_dropbox);
		Tracker.getInstance(this).trackPageView("/Config/Dropbox");


		titleView = (TextView) findViewById(R.id.txt_location_name_title);
		nameEdit = (EditText) findViewById(R.id.txt_location_name);
		nameEdit.setSelected(true);

		usernameEdit = (EditText) findViewById(R.id.txt_location_username);
		passwordEdit = (EditText) findViewById(R.id.txt_location_password);
		pathView = (TextView) findViewById(R.id.txt_location_path);

		locationId = getIntent().getIntExtra("com.belsanor.backup.LOCATION_ID", -1);
		long taskId = getIntent().getLongExtra("com.belsanor.backup.TASK_ID", 0);
		// A null task means a new-account form if an operation extra is present; with neither, the
		// activity closes below.
		task = BackupTask.load(getContentResolver(), taskId);

		operation = intent.getStringExtra("com.belsanor.backup.Operation");
		if ((operation == null) && (task == null)) {
			finish();
			return;
		}

		// Default form state, 1 for a new account and 0 to edit the task's account; a saved state
		// replaces it, e.g. 2 when a folder had been browsed before the activity was recreated.
		int state = (task == null) ? 1 : 0;
			
		String path = null;
			
		if (savedInstanceState != null) {
			state = savedInstanceState.getInt("com.belsanor.backup.ui.DROPBOX_LOCATION_STATE", state);
			path = savedInstanceState.getString("com.belsanor.backup.ui.DROPBOX_PATH");
			}
			
		if ("restore".equals(operation))
			isFirst = getIntent().getBooleanExtra("isFirst", false);
			
			locationState = state;

		if (locationState == 1) {
			// Empty form
			findViewById(R.id.txt_location_path_title).setVisibility(View.GONE);
			pathView.setVisibility(View.GONE);
			findViewById(R.id.btn_browse).setVisibility(View.GONE);
		} else if (locationState == 2) {
			// Browse was used
			pathView.setVisibility(View.VISIBLE);
			pathView.setText(path);
			} else if (locationState == 0) {
				// Load entry from backup task
				account = loadAccount();
				// A stored config that can't be read makes loadAccount return null, and the screen
				// closes instead of showing an empty edit form.
				if (account == null) {
					finish();
					return;
				}
			}

		if (isFirst) {
			nameEdit.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
			pathView.setVisibility(View.GONE);
		}
			
		UiUtils.setupInfoPanel(this,
				R.string.help_configdropbox_title_collapse,
				R.string.help_configdropbox_title_unwrap,
				R.string.help_configdropbox_description,
				"ConfigDropbox");
			
			// The check task outlives the old instance, so the dialog is shown again while it
			// still runs, and its result comes to this instance.
			if (sAccountTask != null
					&& sAccountTask.getStatus() == AsyncTask.Status.RUNNING) {
				// If the account check is still in progress
				sAccountTask.setTarget(this);
				sProgressDialog = ProgressDialog.show(this, null,
						getString(R.string.account_connecting), false);
			}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}
	
	/**
	 * Deserializes the task's stored transport config; each of the caught read errors is logged
	 * and the method returns null.
	 */
	private DropboxConfig loadAccount() {
		try {
			return (DropboxConfig) task.transportInfo.getConfig();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On OK the chosen folder is shown with its title and browse button, and the form moves to
		// state 2 so onResume no longer overwrites the fields. Otherwise the path is cleared,
		// which in state 1 makes the next OK open the browser again.
		if (resultCode == RESULT_OK) {
			String path = data.getStringExtra("com.belsanor.backup.Path");
			pathView.setText(path);
			findViewById(R.id.txt_location_path_title).setVisibility(View.VISIBLE);
			pathView.setVisibility(View.VISIBLE);
			findViewById(R.id.btn_browse).setVisibility(View.VISIBLE);
			locationState = 2;
		} else {
			pathView.setText("");
		}
	}
	
	public void onHomeClick(View view) {
		UiUtils.startMainActivity(this);
	}
	
	public void onBrowseClick(View view) {
		// Null when the username or password is empty; readAccountForm has already flagged the
		// field, and nothing opens.
		DropboxConfig account = readAccountForm();
		if (account != null) {
			// Force open root folder
			account.setDirectory("");
			Intent intent = BrowseActivity.createIntent(this, account);
			startActivityForResult(intent, 0);
		}
	}
	
	public void onOkClick(View view) {
		DropboxConfig account = readAccountForm();
		if (account != null) {
			Log.d("com.belsanor.backup","pathView:"+pathView.getText());
			// A new account with no folder yet goes to the browser first, and the user presses OK
			// again once the folder comes back through onActivityResult. In every other case,
			// including isFirst, the account is checked right away.
			if((locationState == 1) &&(TextUtils.isEmpty(pathView.getText().toString()))&&(!isFirst)){
			Intent intent = BrowseActivity.createIntent(this, account);
			startActivityForResult(intent, 0);
		} else {
			new ConfigCheckTask(this, this).execute(account);
		}}
	}
	
	public void onCancelClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Returns null if the username or password is empty. Both fields are checked so both get error
	 * marks; the username check runs last, so focus lands there when both are empty. An empty name
	 * falls back to the default Dropbox location label, and the directory is whatever the path
	 * view holds.
	 */
	private DropboxConfig readAccountForm() {
		String accountName = nameEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		String username = usernameEdit.getText().toString();
		if (TextUtils.isEmpty(password)) {
			passwordEdit.setError(getString(R.string.error_location_password_empty));
			passwordEdit.requestFocus();
		}
		if (TextUtils.isEmpty(username)) {
			usernameEdit.setError(getString(R.string.error_location_username_empty));
			usernameEdit.requestFocus();
		}

		DropboxConfig account = null;
		if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(username)) {
			account = new DropboxConfig();
			if (TextUtils.isEmpty(accountName)) {
				accountName = getString(R.string.location_dropbox);
			}
			account.setName(accountName);
			account.setUsername(username);
			account.setPassword(password);
			String path = pathView.getText().toString();
				account.setDirectory(path);
		}
		
		return account;
	}

	@Override
	public final void onCheckFinished(boolean isSuccess, AbstractConfig result) {
		// The dialog may already be gone, since onSaveInstanceState dismisses it, hence the
		// isShowing check.
		if ((sProgressDialog != null) && sProgressDialog.isShowing()) {
			sProgressDialog.dismiss();
		}

		if (isSuccess && (result != null)) {
			// A new account first gets a row inserted so it has an id for the update and for the
			// next screen; a null insert result leaves the id at 0.
			if (task == null) {
				// Save account
				task = new BackupTask();

				ContentResolver resolver = getContentResolver();
				Uri newUri = resolver.insert(BackupTaskTable.contentUri, task.toValues());
				task.id = (newUri != null) ? ContentUris.parseId(newUri) : 0;

				final Context context = getApplicationContext();
				Toast.makeText(context, R.string.toast_account_saved, Toast.LENGTH_SHORT).show();
			}

			// The checked config returned by the task, not the form, is serialized into the task.
			// If that fails, the method returns before the update and before navigating.
			task.displayName = result.getName();
			try {
				task.transportInfo.setConfig(result);
			} catch (IOException e) {
				Log.e("com.belsanor.backup", e.getMessage(), e);
				return;
			}
			getContentResolver().update(task.getUri(), task.toValues(), null, null);

			Intent nextActivity;
			// For restore, the task's entity selections are cleared before the bucket list opens;
			// otherwise entity setup follows. Both screens get the task id so they load the same
			// row.
			if ("restore".equals(operation)) {
				task.clearEntities(this);
				nextActivity = new Intent(this, BucketsActivity.class);
			} else {
				nextActivity = new Intent(this, ConfigEntityActivity.class);
			}
			nextActivity.putExtra("com.belsanor.backup.TASK_ID", task.id);
			startActivity(nextActivity);
			finish();
		} else {
			// A failed check clears the path, so a new account is sent to the browser on the next
			// OK.
			pathView.setText("");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("com.belsanor.backup.ui.DROPBOX_LOCATION_STATE", locationState);
		// Only a browsed path needs keeping; in states 0 and 1 the path comes from the task or
		// stays empty.
		if (locationState == 2) {
			// Preserve browsed path
			outState.putString("com.belsanor.backup.ui.DROPBOX_PATH", pathView.getText().toString());
		}
		
		if ((sProgressDialog != null) && sProgressDialog.isShowing()) {
			// Prevent window leaks
			sProgressDialog.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// In state 0 the fields are filled from the stored account while the path is empty: on the
		// first resume and after a cancelled browse or a failed check. Otherwise edits stay.
		if ((locationState != 2) && (locationState != 1) && (account != null)
				&& TextUtils.isEmpty(pathView.getText())) {
			nameEdit.setText(account.getName());
			usernameEdit.setText(account.getUsername());
			passwordEdit.setText(account.getPassword());
			pathView.setText(account.getDirectory());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The views are looked up again without calling setContentView, and the info panel's title
		// and drawer listeners are set again.
		nameEdit = (EditText) findViewById(R.id.txt_location_name);
		nameEdit.setSelected(true);

		usernameEdit = (EditText) findViewById(R.id.txt_location_username);
		passwordEdit = (EditText) findViewById(R.id.txt_location_password);
		pathView = (TextView) findViewById(R.id.txt_location_path);

		// The same activity goes on, so locationState (a loaded task, a new form or a browsed
		// path) is kept as it is.
		locationId = getIntent().getIntExtra("com.belsanor.backup.LOCATION_ID", -1);

		TextView textView = (TextView) findViewById(R.id.info_bar_text_title);
		textView.setText(R.string.help_configdropbox_title_collapse);
		SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.info_panel_wrapper);
		drawer.setOnDrawerOpenListener(new ConfigDropboxDrawerOpenListener(this));
		drawer.setOnDrawerCloseListener(new DrawerCloseListener(this));
	}

	@Override
	public final void onCheckStarted(ConfigCheckTask task) {
		// Kept in a static field so a recreated instance finds it in onCreate and retargets it.
		// The dialog shown here is dismissed in onCheckFinished or onSaveInstanceState.
		sAccountTask = task;
		sProgressDialog = ProgressDialog.show(this, null,
				getString(R.string.account_connecting), false);
	}
}
