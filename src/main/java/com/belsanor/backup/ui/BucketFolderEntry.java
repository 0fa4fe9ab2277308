/*
 * List entry for a folder or bucket in the bucket browser. Selecting it pushes the entry onto the
 * activity's entries list and starts loading its contents. compareTo returns 0 for every pair, so
 * these entries carry no sort order.
 */
package com.belsanor.backup.ui;

import android.view.View;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.FileEntry;

class BucketFolderEntry implements ListItem {
	private BucketListActivity activity;
	private final FileEntry bucket;

	BucketFolderEntry(BucketListActivity activity, final FileEntry newBucket) {
		this.activity = activity;
		bucket = newBucket;
	}

	@Override
	public final int compareTo(final ListItem that) {
		return 0;
	}

	@Override
	public void select() {
		activity.entries.add(bucket);

		activity.startBucketLoad(bucket);
	}

	@Override
	public void bindView(ViewHolder holder) {
		holder.icon.setImageResource(R.drawable.ic_folder);
		// With a null entry the title keeps whatever text the reused holder had.
		if (bucket != null) {
			holder.title.setText(bucket.getName());
		}

		// Subtitle and meta are hidden and the click listener is cleared, so a reused holder shows
		// nothing from its previous item.
		holder.subtitle.setVisibility(View.GONE);
		holder.meta.setVisibility(View.GONE);
		holder.meta.setOnClickListener(null);
	}

}
