package com.belsanor.backup.ui;

import android.view.View;

final class BucketListSecondActionListener implements View.OnClickListener {

    private BucketListActivity activity;
    private final quickaction.QuickActionMenu quickAction;

    BucketListSecondActionListener(final BucketListActivity activity, final quickaction.QuickActionMenu quickAction) {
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
