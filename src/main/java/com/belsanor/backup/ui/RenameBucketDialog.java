/*
 * Builds the rename dialog for the browse screen's selected path and applies the entered name.
 * create inflates the layout, prefills the field and wires the cancel, negative and positive
 * listeners to this object. rename asks the activity to rename only when the name is non-empty and
 * a path is selected. dismiss both dismisses and removes dialog id 3, so the dialog is rebuilt
 * rather than reused.
 */
package com.belsanor.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.belsanor.backup.pro.R;

final class RenameBucketDialog {
    BrowseActivity activity;
    EditText nameInput;

    RenameBucketDialog(BrowseActivity activity) {
        this.activity = activity;
    }

    final Dialog create() {
        View view = View.inflate(activity, R.layout.rename_bucket, null);
        nameInput = (EditText)view.findViewById(R.id.bucket_name);
        if (activity.selectedPath != null) {
            // Only one trailing slash is removed, so "photos/" shows as "photos" and "photos//" as
            // "photos/".
            if (activity.selectedPath.endsWith("/"))
                nameInput.setText(activity.selectedPath.substring(0, -1 + activity.selectedPath.length()));
            else
                nameInput.setText(activity.selectedPath);
            nameInput.selectAll();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(0);
        builder.setTitle(activity.getString(R.string.rename_directory_title));
        builder.setCancelable(true);
        builder.setOnCancelListener(new RenameBucketCancelListener(this));
        builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogNegativeListener(this));
        builder.setPositiveButton(activity.getString(R.string.rename_bucket_action), new DialogConfirmListener(this));
        builder.setView(view);
        return builder.create();
    }

    final void rename() {
        String name = nameInput.getText().toString();
        if (!TextUtils.isEmpty(name) && activity.selectedPath != null)
            activity.startRenameTask(activity.selectedPath, name);
        // The dialog closes even when the name is empty and nothing is renamed.
        dismiss();
    }

    final void dismiss() {
        activity.dismissDialog(3);
        activity.removeDialog(3);
    }
}
