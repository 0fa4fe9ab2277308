/*
 * Caches the four views of one bucket row so they are looked up once per inflated row. It also
 * keeps the BucketsActivity that the row's more icon calls back into.
 */
package com.belsanor.backup.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsanor.backup.pro.R;

/**
 * Holds the views of one bucket row of BucketsActivity, and the activity its "more" icon calls.
 */
final class BucketViewHolder
{
  final BucketsActivity activity;
  
  final ImageView icon;
  
  final TextView title;
  
  final TextView subtitle;
  
  final ImageView meta;
  
  BucketViewHolder(final BucketsActivity activity, final View rootView)
  {
    this.activity = activity;
    // Cache views
    icon = (ImageView)rootView.findViewById(R.id.icon);
    // Title and subtitle use the platform's standard text1 and text2 ids, so the row layout must
    // define them.
    title = (TextView)rootView.findViewById(android.R.id.text1);
    subtitle = (TextView)rootView.findViewById(android.R.id.text2);
    meta = (ImageView)rootView.findViewById(R.id.bucket_meta_more);
  }
}
