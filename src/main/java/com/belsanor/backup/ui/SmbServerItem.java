/*
 * List item for one SMB server name, shown with the ic_list_win icon and an empty subtitle.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.widget.IconListItem;

public final class SmbServerItem extends IconListItem {
    private BrowseSmbServersActivity activity;

    public SmbServerItem(BrowseSmbServersActivity activity, String name) {
        super(name, R.drawable.ic_list_win, "");
        this.activity = activity;
    }
}
