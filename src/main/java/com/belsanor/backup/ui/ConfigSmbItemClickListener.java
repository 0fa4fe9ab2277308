/*
 * Copies the host name picked from the scan results into the host field and clears the workgroup
 * and path fields. It then stops any scanner, dismisses the scan dialog, nulls its reference and
 * calls the activity's browse handler with no view.
 */
package com.belsanor.backup.ui;

import android.view.View;
import android.widget.AdapterView;

final class ConfigSmbItemClickListener implements AdapterView.OnItemClickListener {
    private ConfigSmbActivity activity;

    ConfigSmbItemClickListener(ConfigSmbActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        String host = (String)parent.getItemAtPosition(position);
        activity.hostEdit.setText(host);
        activity.workgroupEdit.setText("");
        activity.pathView.setText("");
        if (activity.hostScanner != null)
            activity.hostScanner.stop();
        activity.scanHostsDialog.dismiss();
        activity.scanHostsDialog = null;
        activity.onBrowseClick(null);
    }
}
