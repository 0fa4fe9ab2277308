/*
 * Binds each BackupMeta in the adapter to a bucket row. Recycled rows are reused through a
 * BucketViewHolder stored as the view's tag. Each row shows the bucket's name and its date in
 * locale format, and its more icon gets a listener bound to that row's bucket.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belsanor.backup.entity.BackupMeta;
import com.belsanor.backup.pro.R;

/**
 * Adapter for the bucket rows of BucketsActivity; the "more" icon of a row opens its quick actions.
 */
final class BucketsAdapter extends ArrayAdapter<BackupMeta> {
	private final BucketsActivity activity;
	private final LayoutInflater inflater;

	/**
	 * ctx supplies the layout and the inflater; activity is handed to every row holder.
	 */
	BucketsAdapter(BucketsActivity activity, Context ctx) {
		super(ctx, R.layout.list_item_bucket);
		this.activity = activity;
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int index, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_bucket, null);
			// A holder is created only for a newly inflated row; recycled rows already carry one
			// in their tag.
			convertView.setTag(new BucketViewHolder(activity, convertView));
		}
		BucketViewHolder holder = (BucketViewHolder) convertView.getTag();
		BackupMeta bucket = getItem(index);
		holder.icon.setImageResource(R.drawable.ic_list_bucket);
		holder.title.setText(bucket.getName());
		holder.subtitle.setVisibility(View.VISIBLE);
		holder.subtitle.setText(bucket.getDate().toLocaleString());
		holder.meta.setVisibility(View.VISIBLE);
		// A new listener is set on every bind, because a recycled row may now show a different
		// bucket.
		holder.meta.setOnClickListener(new BucketsMoreClickListener(holder, bucket));
		return convertView;
	}
}
