/*
 * List item for one SMB share, titled with the share's name, shown with the folder icon, and using
 * the host as its subtitle. Two constructors serve two screens. Both keep the SmbFile, but only
 * the BrowseSmbSharesActivity path keeps the activity.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.widget.IconListItem;

import jcifs.smb.SmbFile;

public final class SmbShareItem extends IconListItem {
    private BrowseSmbSharesActivity activity;
    SmbFile smbFile;

    public SmbShareItem(BrowseSmbSharesActivity activity, SmbFile smbFile) {
        // Delegates to the private constructor so the activity is stored, with the host taken from
        // the activity's operation config.
        this(activity, smbFile.getName(), activity.operation.getHost());
        this.smbFile = smbFile;
    }

    public SmbShareItem(TransportConfigSmbSharesActivity activity, SmbFile smbFile) {
        super(smbFile.getName(), R.drawable.ic_folder, activity.smbConfig.getHost());
        this.smbFile = smbFile;
    }

    private SmbShareItem(BrowseSmbSharesActivity activity, String name, String subtitle) {
        super(name, R.drawable.ic_folder, subtitle);
        this.activity = activity;
    }
}
