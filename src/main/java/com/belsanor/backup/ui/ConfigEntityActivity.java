/*
 * Shows the data types that can be backed up for one task and stores which of them are selected.
 * The task comes from the TASK_ID extra, and its entity rows are queried through a
 * ContentQueryHandler that hands each cursor to handleCursor. Each selection change writes through
 * BackupTask.resetEntity and queries again. syncItemChecks then copies each row's selected flag
 * into the list's checks and enables OK and the check-all button. Title buttons toggle the task's
 * password and compression, and OK goes on to ConfigTimeActivity with the same task id.
 */
package com.belsanor.backup.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.entity.AudioAlarmEntity;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.model.DataEntity;
import com.belsanor.backup.provider.BackupTaskTable;
import com.belsanor.backup.provider.EntityTable;
import com.belsanor.backup.util.ContentQueryHandler;
import com.belsanor.backup.util.CursorHandler;
import com.belsanor.backup.util.PackageUtils;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

import java.util.ArrayList;

public class ConfigEntityActivity extends ListActivity implements CursorHandler {
	/**
	 * Runs every query of entityUri; each result arrives in handleCursor.
	 */
	private ContentQueryHandler entityLoader;

	BackupTask task;
	private ConfigEntityAdapter adapter;
	private Uri entityUri;
	/**
	 * Set by the check-all button and cleared when applications is unchecked; it is kept across
	 * recreation through the instance state.
	 */
	private boolean allChecked= false;

	/**
	 * The value the next check-all click toggles from; syncItemChecks sets it to whether any row
	 * is selected.
	 */
	private boolean checkAllState = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_entity);
		Tracker.getInstance(this).trackPageView("/Entity");

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		long taskId = intent.getLongExtra("com.belsanor.backup.TASK_ID", 0L);
		task = BackupTask.load(getContentResolver(), taskId);
		if (task == null) {
			finish();
			return;
		}

		adapter = new ConfigEntityAdapter(this, this);
		setListAdapter(adapter);

		ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Appends the task id and then the transport type to the entity table URI; every later
		// requery reuses this URI.
		entityUri = ContentUris.withAppendedId(EntityTable.contentUri, task.id);
		entityUri = entityUri.buildUpon().appendPath(task.transportInfo.transportType).build();
		entityLoader = new ContentQueryHandler(getContentResolver(), this);
		String[] projection = { "Alarm" };
		entityLoader.queryUri(entityUri);

		UiUtils.setupInfoPanel(this,
				R.string.help_entityactivity_title_collapse,
				R.string.help_entityactivity_title_unwrap,
				R.string.help_entityactivity_description,
				"Entity");
	}

	@Override
	public final void handleCursor(Cursor cursor) {
		// The activity manages the cursor's lifecycle. After the cursor is swapped in, the checks
		// are synced again because the positions now refer to the new rows.
		startManagingCursor(cursor);
		adapter.changeCursor(cursor);
		syncItemChecks();
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checks and both title toggles are rebuilt from the stored task on every resume.
		syncItemChecks();

		boolean displayPassword = !TextUtils.isEmpty(task.password);
		View viewWithPassword = findViewById(R.id.btn_title_password_on);
		View viewWithNoPassword = findViewById(R.id.btn_title_password_off);

		// Turn on/off password button
		viewWithPassword.setVisibility((displayPassword ? View.VISIBLE : View.GONE));
		viewWithNoPassword.setVisibility((displayPassword ? View.GONE : View.VISIBLE));

		View viewCompressedOn = findViewById(R.id.btn_title_compress_on);
		View viewCompressedOff = findViewById(R.id.btn_title_compress_off);

		// Turn on/off compress button
		viewCompressedOn.setVisibility((task.compressed ? View.VISIBLE : View.GONE));
		viewCompressedOff.setVisibility((task.compressed ? View.GONE : View.VISIBLE));
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		allChecked = state.getBoolean("allChecked");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("allChecked", allChecked);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		DataEntity entity = adapter.getItem(position);
		// A change to alarms is copied to the audio alarm type when that entity accepts the task's
		// transport.
		boolean needResetAlarm = EntityType.valueOf(entity.type).equals(EntityType.ALARMS);
		boolean checked = l.isItemChecked(position);
		
		if (!entity.enabled && checked) {
			// Only visible
			l.setItemChecked(position, false);
		} else {
			task.resetEntity(getContentResolver(), EntityType.valueOf(entity.type), checked);
			
			if (needResetAlarm
					&& new AudioAlarmEntity(this).accepts(TransportType.valueOf(task.transportInfo.transportType))) {
				task.resetEntity(getContentResolver(), EntityType.AUDIO_ALARM, checked);
			}

			// Checking applications opens the package picker and returns without a requery;
			// onActivityResult then decides whether it stays selected. Unchecking it removes all
			// saved packages.
			if ((EntityType.valueOf(entity.type) == EntityType.APPLICATIONS)) {
				if (checked) {
					Intent intentList = new Intent(this, PackageListActivity.class);
					intentList.putExtra("com.belsanor.backup.TASK_ID", task.id);
					startActivityForResult(intentList, 0);
					return;
				} else {
					task.deletePackages(this);
					syncItemChecks();
					allChecked = false;
				}
			}
			entityLoader.queryUri(entityUri);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			return new PasswordDialog(this).createDialog();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 1:
			// Prefills the dialog with the current password and selects all of it, so typing
			// replaces it.
			String password = task.password;
			if (!TextUtils.isEmpty(password)) {
				EditText editor = (EditText) dialog.findViewById(R.id.settings_password);
				editor.setText(password);
				editor.setSelection(0, password.length());
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			// Whether the package list was confirmed or left, applications stays selected only if
			// at least one package was saved.
			boolean needResetAlarm = task.getPackages(this).length > 0;
			task.resetEntity(getContentResolver(), EntityType.APPLICATIONS, needResetAlarm);
			entityLoader.queryUri(entityUri);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onHomeClick(View view) {
		UiUtils.startMainActivity(this);
	}

	public void onPasswordClick(View view) {
		// With no password the click opens the dialog; with one, it removes it. Either way the
		// button shows the off state at once, and onResume later sets it from task.password.
		boolean hasPassword = !TextUtils.isEmpty(task.password);
		if (!hasPassword) {
			showDialog(1);
		} else {
			setPassword(null);
		}

		findViewById(R.id.btn_title_password_on).setVisibility(View.GONE);
		findViewById(R.id.btn_title_password_off).setVisibility(View.VISIBLE);
	}

	public void onCompressClick(View view) {
		// The row is written at once, and the buttons follow the new value.
		task.compressed = !task.compressed;
		getContentResolver().update(task.getUri(), task.toValues(), null, null);

		findViewById(R.id.btn_title_compress_on).setVisibility(
				(task.compressed ? View.VISIBLE : View.GONE));
		findViewById(R.id.btn_title_compress_off).setVisibility(
				(task.compressed ? View.GONE : View.VISIBLE) );
	}

	/**
	 * Resets every selection to one value: it deletes the task's packages and entity-type rows,
	 * then sets each enabled row to checkAllState, walking from the last position. Because
	 * syncItemChecks makes checkAllState true whenever any row is selected, a click with one of
	 * three rows checked clears all three, and a click with none checked selects all. Selecting
	 * all also saves every user package, and alarms bring the audio alarm type along as in
	 * onListItemClick.
	 */
	public void onCheckAllClick(View view) {
		checkAllState = !checkAllState;
		allChecked = checkAllState;
		task.deletePackages(this);
		ContentResolver contentResolver = getContentResolver();
		contentResolver.delete(BackupTaskTable.getEntityTypesUri(task.id), null, null);
		ListView list = getListView();
		boolean needResetAlarm = false;
		boolean checked = checkAllState;
		for (int i = list.getCount() - 1; i >= 0; i--) {
			DataEntity entity = (DataEntity) list.getItemAtPosition(i);
			if (entity.enabled) {
				checked = checkAllState;
				if (EntityType.valueOf(entity.type).equals(EntityType.ALARMS)) {
					needResetAlarm = true;
				}
				list.setItemChecked(i, checked);
				task.resetEntity(contentResolver, EntityType.valueOf(entity.type), checked);
			}
		}

		if (needResetAlarm && 
				new AudioAlarmEntity(this).accepts(TransportType.valueOf(task.transportInfo.transportType))) {
			task.resetEntity(contentResolver, EntityType.AUDIO_ALARM, checked);
		}
		if (allChecked){
			ArrayList<PackageInfo> packageListResult = PackageUtils.listUserPackages(this);
			PackageInfo[] itemsValues = new PackageInfo[packageListResult.size()];
			for (int j=0; j < packageListResult.size(); j++){
					itemsValues[j] = packageListResult.get(j);}
			task.savePackages(this, itemsValues);}
		
		entityLoader.queryUri(entityUri);
		syncItemChecks();
	}
	
	public void onOkClick(View view) {
		Intent intent = new Intent(this, ConfigTimeActivity.class);
		intent.putExtra("com.belsanor.backup.TASK_ID", task.id);
		startActivity(intent);
	}

	public void onCancelClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Disables OK first, then sets each check from the entity's selected flag. OK and the
	 * check-all-on button end up enabled only if at least one row is selected.
	 */
	private void syncItemChecks() {
		updateButtons(false);
		adapter.notifyDataSetChanged();
		ListView list = getListView();
		boolean setEnabled = false;
		for (int i = list.getCount() - 1; i >= 0; i--) {
			DataEntity entity = (DataEntity) list.getItemAtPosition(i);
			list.setItemChecked(i, entity.selected);
			if (entity.selected) {
				setEnabled = true;
			}
		}
		checkAllState = setEnabled;

		updateButtons(setEnabled);
	}

	private void updateButtons(boolean setEnabled) {
			findViewById(R.id.btn_ok).setEnabled(setEnabled);

			findViewById(R.id.btn_title_check_all_on).setVisibility(
					(setEnabled ? View.VISIBLE : View.GONE));
			findViewById(R.id.btn_title_check_all_off).setVisibility(
					(setEnabled ? View.GONE : View.VISIBLE));
	}

	/**
	 * Stores the password on the task and writes the row; null removes it, so the next onResume
	 * shows the off button.
	 */
	public final void setPassword(String password) {
		task.password = password;
		getContentResolver().update(task.getUri(), task.toValues(), null, null);
	}
}
