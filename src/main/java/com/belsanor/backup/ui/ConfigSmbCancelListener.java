/*
 * When the host-scan dialog is cancelled, this stops the scanner if one exists, dismisses the
 * dialog and sets the activity's reference to it to null.
 */
package com.belsanor.backup.ui;

import android.content.DialogInterface;

final class ConfigSmbCancelListener implements DialogInterface.OnCancelListener {
    private ConfigSmbActivity activity;

    ConfigSmbCancelListener(ConfigSmbActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.hostScanner != null)
            activity.hostScanner.stop();
        activity.scanHostsDialog.dismiss();
        activity.scanHostsDialog = null;
    }
}
