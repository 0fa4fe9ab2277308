package com.belsanor.backup.ui;

import android.view.View;
import android.widget.AdapterView;

final class ConfigSmbItemClickListener implements AdapterView.OnItemClickListener {
    private ConfigSmbActivity activity;

    ConfigSmbItemClickListener(ConfigSmbActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int i, long l) {
        // Picking a host clears workgroup and path, stops scanning and closes the scan dialog
        // before browsing the chosen host at once.
        String s = (String)adapterview.getItemAtPosition(i);
        activity.hostEdit.setText(s);
        activity.workgroupEdit.setText("");
        activity.pathView.setText("");
        if (activity.hostScanner != null)
            activity.hostScanner.stop();
        activity.scanHostsDialog.dismiss();
        activity.scanHostsDialog = null;
        activity.onBrowseClick(null);
    }
}
