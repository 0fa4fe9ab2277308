/*
 * Opens the quick-actions popup for one bucket row, passing that row's activity, the clicked view
 * and its bucket.
 */
package com.belsanor.backup.ui;

import android.view.View;

final class BucketItemClickListener implements View.OnClickListener {
    private BucketListItem bucketItem;

    BucketItemClickListener(BucketListItem bucketItem) {
        this.bucketItem = bucketItem;
    }

    @Override
    public final void onClick(View view) {
        BucketListActivity.showQuickActions(bucketItem.activity, view, bucketItem.bucket);
    }
}
