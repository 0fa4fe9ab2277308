/*
 * Ends the APK picker. It collects the source directory of every checked row, stores the list on
 * the activity's action, returns that action as an OK result, and finishes.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belsanor.backup.entity.AppInfo;

import java.util.ArrayList;

final class PickApkResultClickListener implements View.OnClickListener {
    private ApkListActivity activity;

    PickApkResultClickListener(ApkListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        ArrayList<String> sourceDirs = new ArrayList<>();
        ListView listView = this.activity.getListView();
        int count = listView.getCount();
        // Rows are walked from last to first, so directories end up in reverse row order. For
        // example, rows 0 and 2 checked give [dir of row 2, dir of row 0].
        for (int i = count - 1; i >= 0; i--) {
            if (listView.isItemChecked(i)) {
                sourceDirs.add(((AppInfo) this.activity.adapter.getItem(i)).getSourceDir());
            }
        }
        this.activity.action.setSourceDirs(sourceDirs);
        Intent intent = new Intent();
        intent.putExtra("com.belsanor.backup.ACTION", this.activity.action);
        // The action goes back under the ACTION extra, carrying the
        // checked source dirs.
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }
}
