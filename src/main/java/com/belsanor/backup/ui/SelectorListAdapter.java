/*
 * Restyles IconListAdapter rows for a plain folder picker. Every row gets the standard selector
 * background and white text, and its overflow menu icon is hidden.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.widget.IconListAdapter;

import java.util.List;

final class SelectorListAdapter extends IconListAdapter {

    public SelectorListAdapter(final Context context, final List<FolderItem> files) {
        super(context, files);
    }

    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final View item = super.getView(position, convertView, parent);

        item.setBackgroundResource(R.drawable.list_selector_background);

        final TextView text = (TextView) item.findViewById(R.id.text);
        final ImageView menu = (ImageView) item.findViewById(R.id.browse_item_more);
        // INVISIBLE hides the menu icon but keeps its space in the row layout.
        menu.setVisibility(View.INVISIBLE);

        text.setTextColor(Color.WHITE);

        return item;
    }
}
