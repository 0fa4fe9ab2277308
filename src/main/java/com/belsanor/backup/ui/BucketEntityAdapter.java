/*
 * Shows each BackupHandler as a checkable two-line row. The applications entity is labelled with a
 * selected-of-total package count taken from BucketEntityListActivity. The activity's allCheck and
 * allUnCheck flags override the selection when set; otherwise the selection comes from the
 * activity's action.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.belsanor.backup.entity.BackupHandler;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.pro.R;

import java.util.ArrayList;

final class BucketEntityAdapter extends ArrayAdapter<BackupHandler> {

    private BucketEntityListActivity activity;
    private int layoutId = 0;

    BucketEntityAdapter(final BucketEntityListActivity activity, final Context context) {
        super(context, R.layout.list_item_check_two_line);
        this.activity = activity;
        this.layoutId = R.layout.list_item_check_two_line;
    }

    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(layoutId, null);
        }
        final CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check_item);
        final BackupHandler entity = getItem(position);
        String typeName = entity.getTypeName();
        // Only the applications entity gets a count; other types show their type name unchanged.
        if (entity.getType() == EntityType.APPLICATIONS) {
            // allCheck is tested before allUnCheck, so if both are set the label shows everything
            // selected. For example, with 12 packages allCheck gives 12 of 12 and allUnCheck gives
            // 0 of 12.
            if (activity.allCheck) {
                typeName = activity.getString(R.string.entity_applications_label, typeName, activity.packages.size(), activity.packages.size());
            } else if (activity.allUnCheck) {
                typeName = activity.getString(R.string.entity_applications_label, typeName, 0, activity.packages.size());
            } else {
                final ArrayList<String> selectedNames = activity.action.getSelectedNames();
                // A null selection list counts as zero selected.
                final int selected = (selectedNames == null) ? 0 : selectedNames.size();
                typeName = getContext().getString(R.string.entity_applications_label, typeName, selected, activity.packages.size());
            }
        }
        check.setText(typeName);
        return view;
    }
}
