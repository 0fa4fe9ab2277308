/*
 * Renders each row of a cursor of entity-type progress records as a list item with the type's
 * display name, its size and a state indicator. newView inflates the item layout through the
 * owning activity's inflater. bindView builds a model EntityType from the current cursor row and
 * maps its type string onto the EntityType enum to get the display name.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.pro.R;

final class BackupProgressAdapter extends CursorAdapter {

	private BackupTaskExecuteActivity activity;

	public BackupProgressAdapter(BackupTaskExecuteActivity activity, final Context context) {
		// The adapter starts with no cursor, so the list stays empty until a cursor is swapped in.
		super(context, null);
		this.activity = activity;
	}


	@Override
	public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		// Passing the parent with attachToRoot false applies the parent's layout params without
		// adding the view, since the list adds it itself.
		return activity.getLayoutInflater().inflate(R.layout.list_item_entity_type_progress, parent, false);
	}

	@Override
	public final void bindView(final View view, final Context context, final Cursor cursor) {
		final com.belsanor.backup.model.EntityType row = new com.belsanor.backup.model.EntityType(cursor);
		// valueOf throws IllegalArgumentException if the stored type string names no enum
		// constant.
		final EntityType type = EntityType.valueOf(row.type);

		final TextView titleText = (TextView) view.findViewById(android.R.id.text1);
		final TextView sizeText = (TextView) view.findViewById(android.R.id.text2);
		final ProgressBar progress = (ProgressBar) view.findViewById(android.R.id.progress);
		final ImageView fileIcon = (ImageView) view.findViewById(android.R.id.icon);

		titleText.setText(type.getDisplayName(context));
		// Opaque white in ARGB form.
		titleText.setTextColor(0xffffffff);
		// A length of zero or below shows the "not available" text instead of a size of zero; a
		// positive byte count is shown as a readable unit such as kilobytes.
		if (row.length > 0) {
			sizeText.setText(Formatter.formatFileSize(context, row.length));
		} else {
			sizeText.setText(R.string.not_available_acronym);
		}

		// 100 pending, 200 running, 400 done (the service writes these; 300 is never written)
		switch (row.status) {
			// Pending hides the icon and the spinner; only running shows the spinner and only done
			// shows the check mark. An unlisted status changes neither view, so a recycled row
			// keeps its previous state.
			case 100: {
				fileIcon.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				break;
			}
			case 200: {
				fileIcon.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				break;
			}
			case 300: {
				fileIcon.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				break;
			}
			case 400: {
				fileIcon.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				break;
			}
		}
	}
}
