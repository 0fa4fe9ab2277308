/*
 * Reuses the icon list adapter's row views and restyles each one with the list selector
 * background, white text and a hidden more button.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.widget.IconListAdapter;

import java.util.List;

final class ShareListAdapter extends IconListAdapter {
    public ShareListAdapter(Context context, List list) {
        super(context, list);
    }

    @Override
    public final View getView(int position, View convert, ViewGroup parent) {
        // The styling is reapplied on every call, including for a recycled convert view, so no row
        // keeps earlier settings.
        View view = super.getView(position, convert, parent);
        view.setBackgroundResource(R.drawable.list_selector_background);
        TextView textview = (TextView)view.findViewById(R.id.text);
        // The more button is hidden but keeps its space.
        view.findViewById(R.id.browse_item_more).setVisibility(View.INVISIBLE);
        textview.setTextColor(Color.WHITE);
        return view;
    }
}
