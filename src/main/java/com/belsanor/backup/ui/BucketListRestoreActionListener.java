/*
 * Handles the restore entry of a bucket's quick-action menu by closing the menu and then calling
 * BucketListActivity.requestRestore, which decides how the restore goes on.
 */
package com.belsanor.backup.ui;

import android.view.View;

final class BucketListRestoreActionListener implements View.OnClickListener {

    private BucketListActivity activity;
    /**
     * The menu that holds this entry; it is closed on every click.
     */
    private final quickaction.QuickActionMenu quickAction;

    BucketListRestoreActionListener(final BucketListActivity activity, final quickaction.QuickActionMenu quickAction) {
        this.activity = activity;
        this.quickAction = quickAction;
    }

    /**
     * The quick action is handled before the restore starts; the clicked view itself is not used.
     */
    public final void onClick(final View v) {
        quickAction.dismiss();
        BucketListActivity.requestRestore(activity);
    }
}
