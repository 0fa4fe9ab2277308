/*
 * Lists saved transport configurations from a cursor. Each row becomes a ConfigEntity: its type
 * picks the icon, its name (or an untitled placeholder) and description fill the two text lines,
 * and its overflow icon opens the quick-action menu. getItem returns ConfigEntity objects to
 * callers instead of raw cursors.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsanor.backup.config.TransportType;
import com.belsanor.backup.model.ConfigEntity;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.UiUtils;

final class TransportConfigsAdapter extends CursorAdapter {

    final TransportConfigsActivity activity;

    public TransportConfigsAdapter(final TransportConfigsActivity activity, final Context context) {
        // The adapter starts without a cursor, so the list stays empty until the activity supplies
        // one.
        super(context, null);
        this.activity = activity;
    }

    @Override
    public final ConfigEntity getItem(final int position) {
        // The base adapter positions the cursor and returns it, or returns null when there is no
        // cursor; null passes straight through.
        final Cursor cursor = (Cursor) super.getItem(position);
        return cursor == null ? null : new ConfigEntity(cursor);
    }

    @Override
    public final View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {
        return activity.getLayoutInflater().inflate(R.layout.list_item_configs, viewGroup, false);
    }

    @Override
    public final void bindView(final View view, final Context context, final Cursor cursor) {
        final ConfigEntity item = new ConfigEntity(cursor);

        final ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        final TextView nameText = (TextView) view.findViewById(android.R.id.text1);
        final TextView descriptionText = (TextView) view.findViewById(android.R.id.text2);
        final ImageView menuViewHolder = (ImageView) view.findViewById(R.id.backup_task_more);

        // valueOf throws IllegalArgumentException if the stored type string names no TransportType
        // constant.
        iconView.setImageResource(TransportType.valueOf(item.type).getIconResId());
        nameText.setText(UiUtils.getTitleOrUntitled(context, item.displayName));
        descriptionText.setText(item.description);

        // There is no null check here, so this layout must contain the overflow icon.
        menuViewHolder.setOnClickListener(new TransportConfigQuickActionListener(this, item));
    }
}
