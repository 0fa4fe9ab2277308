/*
 * Lets the user pick installed user packages for a backup task that is loaded by the id in the
 * launching intent. Tapping a row toggles the list's own checked state. After each change the
 * title bar shows one of two check-all buttons, depending on whether any row is checked.
 * getCheckedPackages reads that checked state back into an array of PackageInfo.
 */
package com.belsanor.backup.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belsanor.backup.model.BackupTask;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.PackageUtils;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

import java.util.ArrayList;

public class PackageListActivity extends ListActivity {

	private ArrayAdapter adapter;
	BackupTask task;
	/**
	 * Mirrors the check-all toggle; updateCheckAllButtons overwrites it with whether any row is
	 * checked.
	 */
	private boolean allChecked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_package);
		Tracker.getInstance(this).trackPageView("/PackageList");

		Intent i = getIntent();
		if (i == null) {
			finish();
		} else {
			// A missing extra yields id 0, which is passed to the load like any other id.
			final long taskId = i.getLongExtra("com.belsanor.backup.TASK_ID", 0);
			task = BackupTask.load(getContentResolver(), taskId);
			if (task == null) {
				finish();
			}
			final ArrayList values = PackageUtils.listUserPackages(this);
			adapter = new PackageListAdapter(this, this, values);
			setListAdapter(adapter);

			findViewById(android.R.id.button1).setOnClickListener(new PackageListClickListener(this));
		}
	}

	@Override
  public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Redraws the rows so their checkboxes match the selection the list has just toggled.
		l.invalidateViews();
		updateCheckAllButtons();
	}

	public void onHomeClick(View view) {
		UiUtils.startMainActivity(this);
	}

	public void onCheckAllClick(View view) {
		// The flag is flipped and applied to every row, then recomputed from the rows, so clearing
		// all leaves it false and checking a non-empty list leaves it true.
		allChecked = !allChecked;
		ListView lunchList = getListView();
		for (int i = lunchList.getCount() - 1; i >= 0; i--) {
			lunchList.setItemChecked(i, allChecked);
		}
		updateCheckAllButtons();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows the "on" button when at least one row is checked and the "off" button otherwise; for
	 * example, one checked row out of ten sets the state true, and the scan stops at that first
	 * hit.
	 */
	private void updateCheckAllButtons() {
		setCheckAllState(false);
		ListView lunchList = getListView();
		for (int i = lunchList.getCount() - 1; i >= 0; i--) {
			if (lunchList.isItemChecked(i)) {
				setCheckAllState(true);
				break;
			}
		}
	}

	private void setCheckAllState(boolean b) {
		findViewById(R.id.btn_title_check_all_on).setVisibility(b ? View.VISIBLE : View.GONE);
		findViewById(R.id.btn_title_check_all_off).setVisibility(!b ? View.VISIBLE : View.GONE);
		allChecked = b;
	}

	public final PackageInfo[] getCheckedPackages() {
		ArrayList list = new ArrayList();
		ListView lunchList = getListView();
		for (int i = lunchList.getCount() - 1; i >= 0; i--) {
			if (lunchList.isItemChecked(i)) {
				list.add( adapter.getItem(i) );
			}
		}
		// Rows are scanned from last to first, so checked rows 1 and 3 give an array with item 3
		// first, then item 1; with no checked rows the array is empty.
		PackageInfo[] pkgs = (PackageInfo[]) list.toArray(new PackageInfo[list.size()]);
		return pkgs;
	}
}
