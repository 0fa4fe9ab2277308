/*
 * Opens the quick-action menu for one bucket through the holder's activity. The clicked view
 * anchors the menu, and the BackupMeta captured at construction is the bucket it acts on.
 */
package com.belsanor.backup.ui;

import android.view.View;

import com.belsanor.backup.entity.BackupMeta;

final class BucketsMoreClickListener implements View.OnClickListener {

    private BucketViewHolder holder;
    private final BackupMeta bucketMeta;

    BucketsMoreClickListener(BucketViewHolder holder, final BackupMeta bucketMeta) {
        this.holder = holder;
        this.bucketMeta = bucketMeta;
    }

    public final void onClick(final View more) {
        holder.activity.showQuickActions(more, bucketMeta);
    }
}
