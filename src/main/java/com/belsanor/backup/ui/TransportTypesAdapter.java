/*
 * Lists transport types from a cursor as TransportSummary rows showing an icon and a name. A
 * disabled type greys out its row and shows a disabled message underneath. The rows reuse the
 * bucket row layout, with that layout's overflow menu hidden.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsanor.backup.model.TransportSummary;
import com.belsanor.backup.pro.R;

final class TransportTypesAdapter extends CursorAdapter {

    private TransportTypesActivity activity;

    public TransportTypesAdapter(final TransportTypesActivity activity, final Context context) {
        super(context, null);
        this.activity = activity;
    }

    @Override
    public final TransportSummary getItem(final int position) {
        final Cursor cursor = (Cursor) super.getItem(position);
        // A null cursor gives null instead of a TransportSummary; otherwise the summary is read
        // from the row the base adapter moved to.
        return cursor == null ? null : new TransportSummary(cursor);
    }

    @Override
    public final View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {
        return activity.getLayoutInflater().inflate(R.layout.list_item_bucket, viewGroup, false);
    }

    @Override
    public final void bindView(final View view, final Context context, final Cursor cursor) {
        final TransportSummary summary = new TransportSummary(cursor);
        final ImageView icon = (ImageView) view.findViewById(R.id.icon);
        final TextView name = (TextView) view.findViewById(android.R.id.text1);
        final TextView disabled = (TextView) view.findViewById(android.R.id.text2);
        final View menuView = view.findViewById(R.id.bucket_meta_more);

        // GONE removes the bucket menu entirely, so it takes no space in the row.
        menuView.setVisibility(View.GONE);

        icon.setImageResource(summary.icon);
        name.setText(summary.name);
        disabled.setText(summary.disabledMessage);
        // The message line is made non-interactive, so it does not respond to clicks.
        disabled.setEnabled(false);
        disabled.setClickable(false);

        // Both branches set every enabled and visibility state, so a recycled row never keeps the
        // previous type's look.
        if (summary.enabled) {
            view.setEnabled(true);
            name.setEnabled(true);
            disabled.setVisibility(View.GONE);
        } else {
            view.setEnabled(false);
            name.setEnabled(false);
            disabled.setVisibility(View.VISIBLE);
        }
    }
}
