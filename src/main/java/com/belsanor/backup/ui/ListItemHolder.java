/*
 * Holds a restore list row's check text and icon views. They are looked up once by id,
 * android.R.id.text1 and R.id.icon, when the holder is built.
 */
package com.belsanor.backup.ui;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.belsanor.backup.pro.R;

final class ListItemHolder {
    final CheckedTextView text;
    final ImageView icon;
    private RestoreListAdapter owner;

    public ListItemHolder(RestoreListAdapter owner, View view) {
        this.owner = owner;
        this.text = (CheckedTextView) view.findViewById(android.R.id.text1);
        this.icon = (ImageView) view.findViewById(R.id.icon);
    }
}
