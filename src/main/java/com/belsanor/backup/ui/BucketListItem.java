/*
 * List row for one backup bucket in BucketListActivity. It shows the bucket's icon, name and local
 * date, and hooks the meta view to a click listener. Selecting it stores the bucket on the
 * activity and asks for a restore.
 */
package com.belsanor.backup.ui;

import android.view.View;

import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.pro.R;

final class BucketListItem implements ListItem {
    final BackupMeta bucket;
    final BucketListActivity activity;

    BucketListItem(BucketListActivity activity, BackupMeta bucket) {
        this.activity = activity;
        this.bucket = bucket;
    }

    @Override
    public final void bindView(ViewHolder v) {
        v.icon.setImageResource(R.drawable.ic_list_bucket);
        v.title.setText(this.bucket.getName());
        v.subtitle.setVisibility(View.VISIBLE);
        v.subtitle.setText(this.bucket.getDate().toLocaleString());
        v.meta.setVisibility(View.VISIBLE);
        v.meta.setOnClickListener(new BucketItemClickListener(this));
    }

    @Override
    public final void select() {
        // The bucket is stored on the activity first, because requestRestore is static and
        // receives only the activity.
        this.activity.selectedBucket = this.bucket;
        BucketListActivity.requestRestore(this.activity);
    }

    @Override
    public final int compareTo(ListItem other) {
        if (!(other instanceof BucketListItem)) {
            return 0;
        }
        BackupMeta bucket2 = ((BucketListItem) other).bucket;
        if (this.bucket.getDate().getTime() > bucket2.getDate().getTime()) {
            return -1;
        }
        return this.bucket.getDate().getTime() < bucket2.getDate().getTime() ? 1 : 0;
    }
}
