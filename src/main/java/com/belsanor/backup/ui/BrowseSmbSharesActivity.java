/*
 * Lists the shares of the SMB server named in the incoming SmbConfig. When one is picked, it
 * stores the share's path as the config's directory and opens the bucket list. The config survives
 * configuration changes through a ConfigHolder returned from onRetainNonConfigurationInstance.
 * Loading runs in BrowseSmbSharesLoadTask, started on every resume and refresh only when none is
 * running, and cancelled in onDestroy. Dialog 1 asks for credentials through an AuthDialog.
 */
package com.belsanor.backup.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;
import com.belsanor.backup.widget.AuthDialog;

import java.util.ArrayList;

import jcifs.smb.SmbFile;

public class BrowseSmbSharesActivity extends ListActivity {

	/** Retained state. */
	private ConfigHolder retainedState;

	/** Target configuration. */
	SmbConfig operation;

	/** Shares adapter. */
	BrowseItemAdapter sharesAdapter;

	/** Task to load SMB shares. */
	private BrowseSmbSharesLoadTask refreshTask;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_settings_smb_shares);
		Tracker.getInstance(this).trackPageView("/Browse");
		sharesAdapter = new BrowseItemAdapter(this, new ArrayList<SmbShareItem>());
		setListAdapter(sharesAdapter);
		getListView().setOnCreateContextMenuListener(BrowseSmbSharesActivity.this);

		// After a configuration change, the previous instance's holder supplies the config, so the
		// intent's copy is not read again.
		retainedState = (ConfigHolder) getLastNonConfigurationInstance();
		if (retainedState != null) {
			operation = retainedState.config;

		} else {
			retainedState = new ConfigHolder();
			operation = intent.getParcelableExtra("com.belsanor.backup.Operation");
			// The screen cannot work without a config, so it closes.
			if (operation == null) {
				finish();
				return;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate too, so the first load also starts here.
		startRefresh();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected void onDestroy() {
		// An unfinished load is cancelled before the activity is torn down.
		if (refreshTask != null && refreshTask.getStatus() != Status.FINISHED) {
			refreshTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The holder is refreshed with the current config each time state is retained.
		retainedState.config = operation;
		return retainedState;
	}

	@Override
	protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		final SmbShareItem item = (SmbShareItem) sharesAdapter.getItem(position);
		final SmbFile itemFile = item.smbFile;
		String path = itemFile.getPath();
		path = path.substring(path.indexOf("/" + itemFile.getShare(), "smb://".length()));

		// Leading and trailing slashes are added when missing, so the stored directory always has
		// the form "/.../".
		if (!path.startsWith("/")) {
			path = "/" + path;
		}

		if (!path.endsWith("/")) {
			path = path + "/";
		}
		operation.setDirectory(path);
		// This screen finishes after opening the bucket list, so Back does not return to the share
		// list.
		startActivity(BucketListActivity.createIntent(BrowseSmbSharesActivity.this, operation));
		finish();
	}

	@Override
	protected Dialog onCreateDialog(final int key) {
		Dialog dialog;
		switch (key) {
			case 1:
				dialog = new AuthDialog(BrowseSmbSharesActivity.this,
						new SmbCredentialsListener(BrowseSmbSharesActivity.this));
				break;
			default:
				dialog = super.onCreateDialog(key);
		}
		return dialog;
	}

	/** Home button click handler. */
	public void onHomeClick(final View target) {
		UiUtils.startMainActivity(this);
	}

	/** Refresh button click handler. */
	public void onRefreshClick(final View target) {
		startRefresh();
	}

	void startRefresh() {
		if (refreshTask == null || refreshTask.getStatus() == Status.FINISHED) {
			refreshTask = new BrowseSmbSharesLoadTask(BrowseSmbSharesActivity.this);
			// The current config is the task's only argument.
			refreshTask.execute(operation);
		}
	}

	/** Switches the title bar between the refresh button and the progress indicator. */
	void showRefreshProgress(final boolean inProgress) {
		findViewById(R.id.btn_title_refresh).setVisibility(inProgress ? View.GONE : View.VISIBLE);
		findViewById(R.id.title_refresh_progress).setVisibility(!inProgress ? View.GONE : View.VISIBLE);
	}

}
