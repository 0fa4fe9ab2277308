/*
 * Lets the user browse the directories of a backup target described by the config passed in the
 * intent, create, rename and delete folders there, and return the chosen directory to the caller.
 * The listing and each folder operation run as a background task built from the shared config and
 * currentPath. Each entry point starts a new task only when no task of its kind is running, so
 * requests made while one runs are dropped. The context menu and the quick action popups store the
 * picked folder name in selectedPath before the numbered dialogs open and act on it. A
 * configuration change rebuilds the views and reloads currentPath, and onDestroy cancels any
 * unfinished task.
 */
package com.belsanor.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.belsanor.backup.config.AbstractConfig;
import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

import java.util.ArrayList;

import lib.quickaction.popup.QuickActionItem;
import lib.quickaction.popup.QuickActionPopup;

public class BrowseActivity extends ListActivity {

	/** Target configuration. */
	AbstractConfig config;

	FileEntry rootPath;

	FileEntry startPath;

	/** Current path */
	FileEntry currentPath;

	/** Directory whose listing is running. */
	FileEntry targetEntry;

	/** Last directory created, and the directory it was created in. */
	String createdDirName;
	FileEntry createdDirParent;

	/** Path selected in the list */
	String selectedPath;

	/** Browse adapter. */
	BrowseAdapter adapter;

	/** Contents loader task. */
	private BrowseTask listTask;

	/** Bucket create task. */
	CreateDirectoryTask createFolderTask;

	/** Bucket delete task. */
	BrowseDeleteTask deleteTask;

	/** Bucket rename task. */
	BrowseRenameTask renameTask;

	String emptyText = "";

	/** Select path button. */
	Button selectPathButton;
	/** Add path button. */
	ImageButton addPathButton;
	/** Panel of the path buttons, and the panel of the list. */
	View buttonPanel, contentPanel;

	String savedPath, lastPath;

	/** SMB stuff. */
	boolean atSmbRoot;

	/**
	 * Always sets "hide" to false, so the select path button and menu item stay visible. The
	 * config must be a Parcelable that onCreate can read back as an AbstractConfig.
	 */
	public static Intent createIntent(final Context context, final Parcelable config) {
		final Intent intent = new Intent(context, BrowseActivity.class);
		intent.putExtra("config", config);
		intent.putExtra("hide", false);
		return intent;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, or the call
		// throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_browse);
		Tracker.getInstance(this).trackPageView("/Browse");

		config = getIntent().getParcelableExtra("config");

		// The adapter starts with an empty list and shows nothing until a listing completes.
		adapter = new BrowseAdapter(this, this, new ArrayList<FolderItem>());
		setListAdapter(adapter);

		selectPathButton = (Button) findViewById(R.id.btn_select_path);
		addPathButton = (ImageButton) findViewById(R.id.btn_add_path);
		buttonPanel = findViewById(R.id.browse_button_panel);
		contentPanel = findViewById(R.id.browse_content_panel);

		atSmbRoot = false;
		// Registering the activity as the list's context menu creator is what routes long presses
		// to onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(BrowseActivity.this);

		// The button is hidden only when a caller passes "hide" as true, because createIntent
		// always passes false.
		if (getIntent().getBooleanExtra("hide", false)) {
			selectPathButton.setVisibility(View.GONE);
		} else {
			selectPathButton.setOnClickListener(new BrowseSelectPathClickListener(this));
		}
		UiUtils.setupInfoPanel(this, R.string.help_browse_title_collapse,
				R.string.help_browse_title_unwrap, R.string.help_browse_description, "Browse");

		// Starts the first listing with a null directory, which BrowseTask receives as its
		// argument. Because listTask is still null here, this always creates a task, and
		// onPrepareOptionsMenu relies on that.
		loadDirectory(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Null fields mean a task was never started. Only started, unfinished tasks are cancelled,
		// with interruption allowed.
		if (listTask != null && listTask.getStatus() != Status.FINISHED) {
			listTask.cancel(true);
		}
		if (createFolderTask != null && createFolderTask.getStatus() != Status.FINISHED) {
			createFolderTask.cancel(true);
		}
		if (deleteTask != null && deleteTask.getStatus() != Status.FINISHED) {
			deleteTask.cancel(true);
		}
		if (renameTask != null && renameTask.getStatus() != Status.FINISHED) {
			renameTask.cancel(true);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Rebuilds the layout, view references, adapter, select button and info drawer listeners by
	 * hand. The drawer title is reset to its collapsed text.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.activity_browse);
		selectPathButton = (Button) findViewById(R.id.btn_select_path);
		buttonPanel = findViewById(R.id.browse_button_panel);
		contentPanel = findViewById(R.id.browse_content_panel);
		config = getIntent().getParcelableExtra("config");

		adapter = new BrowseAdapter(this, BrowseActivity.this, new ArrayList<FolderItem>());
		setListAdapter(adapter);

		getListView().setOnCreateContextMenuListener(BrowseActivity.this);
		if (getIntent().getBooleanExtra("hide", false)) {
			selectPathButton.setVisibility(View.GONE);
		} else {
			selectPathButton.setOnClickListener(new BrowseSelectPathClickListener(this));
		}

		final TextView tv = ((TextView) findViewById(R.id.info_bar_text_title));
		tv.setText(R.string.help_browse_title_collapse);
		final SlidingDrawer sd = (SlidingDrawer) findViewById(R.id.info_panel_wrapper);
		sd.setOnDrawerOpenListener(new BrowseDrawerOpenListener(this));
		sd.setOnDrawerCloseListener(new BrowseDrawerCloseListener(this));
		// If a listing is still running, loadDirectory drops this request, so the new empty
		// adapter stays empty until a later refresh.
		loadDirectory(currentPath);
	}

	@Override
	protected void onListItemClick(final ListView lv, final View v, final int position,
			final long id) {
		final FolderItem item = (FolderItem) adapter.getItem(position);
		// Only directories are opened; taps on plain files are ignored.
		if (item.file.isDirectory()) {
			loadDirectory(item.file);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Tracker.getInstance(this).trackEvent("Browse", "Create", "OptionsMenu");
		getMenuInflater().inflate(R.menu.browse_options, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// listTask is never null here because onCreate always starts one. Refresh is disabled only
		// while a listing is running.
		final boolean enabled = listTask.getStatus() != Status.RUNNING;
		menu.findItem(R.id.menu_browse_refresh).setEnabled(enabled);
		if (getIntent().getBooleanExtra("hide", false)) {
			menu.findItem(R.id.menu_browse_select_path).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_browse_refresh:
				loadDirectory(currentPath);
				break;
			case R.id.menu_browse_select_path:
				finishWithPath();
				break;
			case R.id.menu_browse_add:
				// Dialog ids: 1 adds a folder, 2 confirms a delete, 3 renames, and 4 asks for
				// authentication.
				showDialog(1);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenuInfo menuInfo) {
		Tracker.getInstance(this).trackEvent("Browse", "Create", "ContextMenu");
		super.onCreateOptionsMenu(menu);
		final FolderItem folderItem = getSelectedItem(menuInfo);

		// The operations menu appears only for real child directories, not for files or the parent
		// entry.
		if (folderItem != null && !folderItem.file.isParent() && folderItem.file.isDirectory()) {
			menu.setHeaderTitle(R.string.dialog_title_operations);
			menu.setHeaderIcon(R.drawable.ic_dialog_operations);
			getMenuInflater().inflate(R.menu.browse_context, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Returns false when nothing was handled, so other handlers still get the item.
		final FolderItem folderItem = getSelectedItem(item.getMenuInfo());
		boolean consumed = false;
		if (folderItem != null && !folderItem.file.isParent() && folderItem.file.isDirectory()) {
			// Only the folder name is stored, not the full path; the delete and rename dialogs
			// read it when they act.
			selectedPath = folderItem.file.getName();
			switch (item.getItemId()) {
				case R.id.menu_browse_rename:
					showDialog(3);
					consumed = true;
					break;
				case R.id.menu_browse_delete:
					showDialog(2);
					consumed = true;
					break;
				default:
					break;
			}
		}
		return consumed;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 1:
				dialog = new AddPathDialog(BrowseActivity.this).createDialog();
				break;

			case 2:/* Delete */
				// The holder gives the cancel, dismiss and delete listeners access to this
				// activity.
				final BrowseDialogHolder dh = new BrowseDialogHolder(this);

				final AlertDialog.Builder builder = new AlertDialog.Builder(dh.activity);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.dialog_delete_confirmation);
				builder.setMessage(R.string.directory_delete_confirmation_message);
				builder.setCancelable(true);
				builder.setOnCancelListener(new DismissOnCancelListener(dh));
				builder.setNegativeButton(dh.activity.getString(android.R.string.cancel),
						new DismissOnClickListener(dh));
				builder.setPositiveButton(android.R.string.ok, new DeleteSelectedFolderListener(dh));
				dialog = builder.create();
				break;

			case 3:
				dialog = new RenameBucketDialog(this).create();
				break;
			case 4:
				dialog = new AuthDialogHelper(this).createDialog();
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Returns null when menuInfo is not an AdapterContextMenuInfo, and both menu callbacks check
	 * for that null.
	 */
	private FolderItem getSelectedItem(final ContextMenuInfo menuInfo) {
		try {
			final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterContextMenuInfo) menuInfo;
			return (FolderItem) adapter.getItem(adapterMenuInfo.position);

		} catch (final ClassCastException e) {
			Log.e("com.belsanor.backup", "bad menuInfo", e);
			return null;
		}
	}

	/** Shows a quick action popup with the delete action for the given item. */
	void showDeleteQuickAction(final View anchor, final FolderItem item) {
		// selectedPath is set before the popup shows, so the delete listener acts on this item.
		selectedPath = item.file.getName();
		final QuickActionPopup popup = new QuickActionPopup(anchor);
		popup.prepare();
		final QuickActionItem deleteItem = new QuickActionItem();
		deleteItem.setIcon(getResources().getDrawable(R.drawable.ic_quick_action_delete));
		deleteItem.setClickListener(new BrowseDeleteActionClickListener(this, popup));
		popup.addActionItem(deleteItem);
		popup.show();
	}

	/** Shows a quick action popup with the edit and delete actions for the given item. */
	void showEditQuickAction(final View anchor, final FolderItem item) {
		selectedPath = item.file.getName();
		final QuickActionPopup popup = new QuickActionPopup(anchor);
		popup.prepare();
		final QuickActionItem editItem = new QuickActionItem();
		final QuickActionItem deleteItem = new QuickActionItem();
		deleteItem.setIcon(getResources().getDrawable(R.drawable.ic_quick_action_delete));
		editItem.setIcon(getResources().getDrawable(R.drawable.ic_quick_action_edit));
		deleteItem.setClickListener(new BrowseDeleteActionClickListener(this, popup));
		editItem.setClickListener(new BrowseRenameActionClickListener(this, popup));
		// Edit is added before delete, so it appears first in the popup.
		popup.addActionItem(editItem);
		popup.addActionItem(deleteItem);
		popup.show();
	}

	/** Home button click handler. */
	public void onHomeClick(final View target) {
		UiUtils.startMainActivity(this);
	}

	/** Refresh button click handler. */
	public void onRefreshClick(final View target) {
		loadDirectory(currentPath);
	}

	/** Add new bucket button click handler. */
	public void onAddClick(final View target) {
		showDialog(1);
	}

	/**
	 * Does nothing while currentPath is null. Otherwise it returns that directory's path under
	 * "com.belsanor.backup.Path".
	 */
	public final void finishWithPath() {
		final FileEntry selectedPathBean = currentPath;
		if (selectedPathBean != null) {
			final Intent res = new Intent();
			res.putExtra("com.belsanor.backup.Path", selectedPathBean.getPath());
			final TransportType type = config.getType();
			// For SMB targets, the username and password held by the config at this moment go back
			// with the path.
			if (type.equals(TransportType.SMB)) {
				final SmbConfig smbConfig = (SmbConfig) config;
				final String password = smbConfig.getPassword();
				final String username = smbConfig.getUsername();
				res.putExtra("NEW_PASSWORD", password);
				res.putExtra("NEW_USER", username);
			}
			// When hosted inside a parent activity, the result is set on the parent so the
			// parent's caller receives it.
			if (getParent() == null) {
				setResult(RESULT_OK, res);
			} else {
				getParent().setResult(RESULT_OK, res);
			}
			finish();
		}
	}

	void loadDirectory(final FileEntry dir) {
		// Only one listing runs at a time; for example, a refresh tapped during a load is ignored,
		// not queued.
		if ((listTask == null || listTask.getStatus() == Status.FINISHED)) {
			listTask = new BrowseTask(this, config);
			listTask.execute(dir);
		}
	}

	void createFolder(final String name) {
		if (createFolderTask == null || createFolderTask.getStatus() == Status.FINISHED) {
			// currentPath is captured at start, so the folder is created in the directory shown
			// when the request was made.
			createFolderTask = new CreateDirectoryTask(this, config, currentPath);
			createFolderTask.execute(name);
		}
	}

	void deleteFolder(final String name) {
		if (deleteTask == null || deleteTask.getStatus() == Status.FINISHED) {
			deleteTask = new BrowseDeleteTask(this, config, currentPath);
			deleteTask.execute(name);
		}
	}

	void startRenameTask(final String oldName, final String newName) {
		if (renameTask == null || renameTask.getStatus() == Status.FINISHED) {
			// The path is the "smb://" prefix followed by the name only: an SMB server root
			if (currentPath.getPath().length() > 6
					&& currentPath.getName().equals(currentPath.getPath().substring(6))
					&& config.getType().name().equals(TransportType.SMB.name())) {
				atSmbRoot = true;
			}
			renameTask = new BrowseRenameTask(this, config, currentPath);
			// The old name and the new name are passed as the task's arguments in that order.
			renameTask.execute(oldName, newName);
		}
	}

	/** Switches the title bar between the refresh button and the progress indicator. */
	void showRefreshProgress(final boolean inProgress) {
		// Exactly one of the refresh button and the progress indicator is visible at a time.
		findViewById(R.id.btn_title_refresh).setVisibility(inProgress ? View.GONE : View.VISIBLE);
		findViewById(R.id.title_refresh_progress).setVisibility(!inProgress ? View.GONE : View.VISIBLE);
	}

}
