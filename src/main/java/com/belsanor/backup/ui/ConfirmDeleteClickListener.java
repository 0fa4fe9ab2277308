/*
 * Click handler that confirms a restore from the bucket entity list. If the transport is the SD
 * card and storage is in an unusable state, it shows a toast and stops. Otherwise it builds a
 * cancellable OK/Cancel dialog whose message depends on selectionDirty, and OK passes control to
 * RestoreClickListener.
 */
package com.belsanor.backup.ui;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.config.TransportType;

final class ConfirmDeleteClickListener implements View.OnClickListener {
    final BucketEntityListActivity activity;

    ConfirmDeleteClickListener(BucketEntityListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // An SD card transport needs mounted storage. "unmounted", "removed", "bad_removal" and
        // "shared" are the Environment states for a card that is absent, was pulled out or is
        // shared over USB.
        if (this.activity.storage.getType() == TransportType.SDCARD) {
            String status = Environment.getExternalStorageState();
            // Other states, such as mounted read-only or checking, are not in this list and go on
            // to the dialog.
            if (Environment.MEDIA_UNMOUNTED.equals(status) || Environment.MEDIA_REMOVED.equals(status) || Environment.MEDIA_BAD_REMOVAL.equals(status)
                    || Environment.MEDIA_SHARED.equals(status)) {
                Toast.makeText(this.activity.getApplicationContext(), R.string.sdunmountedfailure, Toast.LENGTH_LONG).show();
                return;
            }
        }
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this.activity);
        confirmBuilder.setTitle(R.string.delete_confirmation_message);
        // When the selection is dirty, the warning about a backup made on another device replaces
        // the overwrite warning.
        if (this.activity.selectionDirty) {
            confirmBuilder.setMessage(R.string.bucketentitylistactivity_backup_was_created_on_another_device);
        } else {
            confirmBuilder.setMessage(R.string.data_will_be_overwritten_with_the_contents_of_your_backup);
        }
        confirmBuilder.setCancelable(true);
        // Cancel has no listener and only dismisses. OK continues to RestoreClickListener, which
        // gets this listener and through it the activity.
        confirmBuilder.setNegativeButton(android.R.string.cancel, null);
        confirmBuilder.setPositiveButton(android.R.string.ok, new RestoreClickListener(this));
        confirmBuilder.show();
    }
}
