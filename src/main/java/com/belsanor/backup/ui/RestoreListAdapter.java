/*
 * Lists the entity types of a restore by display name. A ListItemHolder stored as the view tag
 * lets recycled rows skip the view lookups.
 */
package com.belsanor.backup.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.pro.R;

import java.util.List;

/**
 * One row per entity type of the restore; RestoreActivity checks a row when its type is done.
 */
final class RestoreListAdapter extends ArrayAdapter<EntityType> {

    private final RestoreActivity activity;

    RestoreListAdapter(final RestoreActivity activity, final List<EntityType> items) {
        super(activity, R.layout.list_item_restore, items);
        this.activity = activity;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Passing the parent with false applies the list's layout params without attaching the
            // row, because the ListView attaches it itself.
            view = activity.getLayoutInflater().inflate(R.layout.list_item_restore, parent, false);
            // The holder is built once per inflated row and reused every time that row is
            // recycled.
            view.setTag(new ListItemHolder(this, view));
        }
        // Rows the list passes back still carry the ListItemHolder that was set when they were
        // inflated.
        final ListItemHolder holder = (ListItemHolder) view.getTag();
        holder.text.setText(getItem(position).getDisplayName(activity));
        return view;
    }
}
