/*
 * Adapts ListItem entries to rows inflated from list_item_bucket, reusing recycled views through a
 * ViewHolder tag and letting each item fill its own holder.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belsanor.backup.pro.R;

import java.util.Comparator;

final class BucketAdapter extends ArrayAdapter<ListItem> {
	private final LayoutInflater inflater;
	private int layoutId = 0;

	BucketAdapter(Context ctx) {
		super(ctx, R.layout.list_item_bucket);
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutId = R.layout.list_item_bucket;
	}

	public View getView(int index, View convertView, ViewGroup parent) {
		// Only fresh views are inflated and tagged; the cast below relies on every recycled view
		// having passed through here.
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, null);
			convertView.setTag(new ViewHolder(convertView));
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		ListItem item = getItem(index);
		item.bindView(holder);
		return convertView;
	}

	/**
	 * Delegates to ArrayAdapter.sort unchanged.
	 */
	public void sort(Comparator<? super ListItem> c) {
		super.sort(c);
	}
}
