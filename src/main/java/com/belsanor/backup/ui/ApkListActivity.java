/*
 * Lists the packages received from the launching intent so the user can tick them; the done button
 * is wired to PickApkResultClickListener. Two title buttons mirror the check state: one is visible
 * while at least one row is checked and the other while none is. The check-all action switches
 * between ticking and unticking every row.
 */
package com.belsanor.backup.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belsanor.backup.request.BackupRequest;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.Tracker;
import com.belsanor.backup.util.UiUtils;

import java.util.ArrayList;

/**
 * Список для установки приложений
 */
public class ApkListActivity extends ListActivity {

    /**
     * Both action and packages are read from intent extras in onCreate, and the activity finishes
     * if either is missing, so later code can assume both are set.
     */
    BackupRequest action;
    ArrayAdapter adapter;
    private ArrayList packages;
	/**
	 * After updateCheckState runs, this means at least one row is checked, not that every row is.
	 */
	private boolean allChecked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package);
        Tracker.getInstance(this).trackPageView("/ApkList");

        Intent intent = getIntent();
        if (intent != null) {
            this.action = intent.getParcelableExtra("com.belsanor.backup.ACTION");
            packages = intent.getParcelableArrayListExtra("com.belsanor.backup.PACKAGES");
        }

        // Проверка полученной информации
        if (action == null || packages == null) {
            // The return is required because finish does not stop onCreate; without it the adapter
            // would be built with a null list.
            finish();
            return;
        }

        adapter = new ApkListAdapter(this, ApkListActivity.this, packages);
        setListAdapter(adapter);

        View doneButton = findViewById(android.R.id.button1);
        doneButton.setOnClickListener(new PickApkResultClickListener(this));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Redraws every visible row so its check mark matches the list state, then re-evaluates
        // the title buttons.
        l.invalidateViews();
        updateCheckState();
    }
    
    /**
     * Нажата кнопка перехода на главную
     */
    public void onHomeClick(View v) {
        UiUtils.startMainActivity(this);
    }

    public void onCheckAllClick(View v) {
        // Example: with 1 of 5 rows ticked by hand, allChecked is already true, so this click sets
        // it to false and unticks all five; updateCheckState then leaves it false.
        allChecked = !allChecked;

        ListView list = getListView();
        for (int i = list.getCount() - 1; i >= 0; i--) {
            list.setItemChecked(i, allChecked);
        }
        updateCheckState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    
    private void updateCheckState() {
        updateCheckAllButtons(false);
        ListView list = getListView();
        for (int i = list.getCount() - 1; i >= 0; i--) {
            if (list.isItemChecked(i)) {
                updateCheckAllButtons(true);
                break;
            }
        }
    }

    private void updateCheckAllButtons(boolean makeVisible) {
        View showAll = findViewById(R.id.btn_title_check_all_on);
        showAll.setVisibility(makeVisible ? View.VISIBLE : View.GONE);
        View hideAll = findViewById(R.id.btn_title_check_all_off);
        hideAll.setVisibility(makeVisible ? View.GONE : View.VISIBLE);
        allChecked = makeVisible;
    }
}
