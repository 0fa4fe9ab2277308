/*
 * Builds an AlertDialog with a text field, using the rename_bucket layout, and serves as its
 * OK-button listener. createDialog must run before onClick, because it sets nameInput. onClick
 * reads the typed name, clears the field and passes a non-empty name to
 * BrowseActivity.createFolder. Cancel has no listener and only closes the dialog.
 */
package com.belsanor.backup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.belsanor.backup.pro.R;

/**
 * Builds the browse activity's dialog 1, which asks for the name of a new folder in the current
 * directory.
 */
final class AddPathDialog implements DialogInterface.OnClickListener {

    private final BrowseActivity activity;
    private EditText nameInput;

    AddPathDialog(final BrowseActivity activity) {
        this.activity = activity;
    }

    final Dialog createDialog() {
        final View view = View.inflate(activity, R.layout.rename_bucket, null);
        nameInput = (EditText) view.findViewById(R.id.bucket_name);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // An icon resource of 0 shows no icon.
        builder.setIcon(0);
        builder.setTitle(activity.getString(R.string.add_directory_title));
        builder.setCancelable(true);
        builder.setNegativeButton(activity.getString(android.R.string.cancel), null);
        builder.setPositiveButton(activity.getString(R.string.add_directory_action), this);
        builder.setView(view);
        return builder.create();
    }

    /** Creates the folder when a name was entered; the field is cleared for the next use. */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final String name = nameInput.getText().toString();
        nameInput.setText("");
        // isEmpty treats null and the empty string alike; a name made only of spaces still passes
        // and reaches createFolder.
        if (!TextUtils.isEmpty(name)) {
            activity.createFolder(name);
        }
    }
}
