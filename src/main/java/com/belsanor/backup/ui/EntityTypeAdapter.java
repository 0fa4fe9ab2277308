/*
 * Binds EntityType items to check rows of the list_item_check_two_line layout, writing each item's
 * display name in white into the check_item view. The public constructor forwards to the private
 * one, which fetches the inflater and stores the layout id that getView inflates.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.pro.R;

import java.util.ArrayList;

/**
 * Shows entity types as check rows with white labels.
 */
final class EntityTypeAdapter extends ArrayAdapter {
    /**
     * Row layout that getView inflates; it holds 0 only until the constructor sets it.
     */
    private int layoutResource;
    private final LayoutInflater inflater;

    private EntityTypeAdapter(Context context, ArrayList arrayList) {
        super(context, R.layout.list_item_check_two_line, arrayList);
        this.layoutResource = 0;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This is the same layout that the super call already received.
        this.layoutResource = R.layout.list_item_check_two_line;
    }

    /**
     * The byte argument is ignored. It only gives this public constructor its own signature.
     */
    public EntityTypeAdapter(Context context, ArrayList arrayList, byte unused) {
        this(context, arrayList);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            // Inflates only when no recycled view was passed in.
            view = this.inflater.inflate(this.layoutResource, null);
        }
        // The list must hold only EntityType items, or this cast throws ClassCastException.
        EntityType entityType = (EntityType) getItem(position);
        CheckedTextView text1 = (CheckedTextView) view.findViewById(R.id.check_item);
        text1.setText(entityType.getDisplayName(getContext()));
        text1.setTextColor(Color.WHITE);
        // A clickable row consumes its own taps, so the list's item-click handling never sees
        // them.
        view.setClickable(true);
        // The row is set disabled on every bind, so a recycled row is treated the same way as a
        // new one.
        view.setEnabled(false);
        return view;
    }
}
