/*
 * Holds the four views of one list row, each looked up once by id in the row's root view.
 */
package com.belsanor.backup.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsanor.backup.pro.R;

/**
 * Hold view items of a list item layout (ViewHolder pattern).
 */
final class ViewHolder
{
  final ImageView icon;
  
  final TextView title;
  
  final TextView subtitle;
  
  final ImageView meta;
  
  ViewHolder(final View rootView)
  {
    // Cache views
    icon = (ImageView)rootView.findViewById(R.id.icon);
    // Title and subtitle use the platform's text1 and text2 ids; a missing id leaves that field
    // null.
    title = (TextView)rootView.findViewById(android.R.id.text1);
    subtitle = (TextView)rootView.findViewById(android.R.id.text2);
    meta = (ImageView)rootView.findViewById(R.id.bucket_meta_more);
  }
}
