/*
 * Handles the open entry of a bucket's quick-action menu by closing the menu and then calling
 * BucketListActivity.requestOpen, which decides how the bucket is opened.
 */
package com.belsanor.backup.ui;

import android.view.View;

final class BucketListOpenActionListener implements View.OnClickListener {

    private BucketListActivity activity;
    /**
     * The menu that holds this entry; it is closed on every click.
     */
    private final quickaction.QuickActionMenu quickAction;

    BucketListOpenActionListener(final BucketListActivity activity, final quickaction.QuickActionMenu quickAction) {
        this.activity = activity;
        this.quickAction = quickAction;
    }

    /**
     * The quick action is handled before the bucket opens; the clicked view itself is not used.
     */
    public final void onClick(final View v) {
        quickAction.dismiss();
        BucketListActivity.requestOpen(activity);
    }
}
