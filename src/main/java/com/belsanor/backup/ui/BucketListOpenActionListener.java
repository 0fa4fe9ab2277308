package com.belsanor.backup.ui;

import android.view.View;

final class BucketListOpenActionListener implements View.OnClickListener {

    private BucketListActivity activity;
    private final a.a.a.e quickAction;

    BucketListOpenActionListener(final BucketListActivity activity, final a.a.a.e quickAction) {
        this.activity = activity;
        this.quickAction = quickAction;
    }

    /**
     * The quick action is handled before the bucket opens; the clicked view itself is not used.
     */
    public final void onClick(final View v) {
        quickAction.b();
        BucketListActivity.requestOpen(activity);
    }
}
