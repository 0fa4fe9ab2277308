/*
 * Cursor-backed adapter that shows each data entity as a checkable two-line row. Each bind reads a
 * DataEntity at the cursor's row. Unsupported entities get a "not supported" label, grey text and
 * a disabled state. A selected applications entity shows how many packages the task holds out of
 * all user packages.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;

import com.belsanor.backup.model.DataEntity;
import com.belsanor.backup.entity.EntityType;
import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.PackageUtils;

final class ConfigEntityAdapter extends CursorAdapter {
    private ConfigEntityActivity activity;
    private int entityCount;

    public ConfigEntityAdapter(ConfigEntityActivity activity, Context context) {
        // The adapter starts with no cursor, so it has no rows until one is supplied.
        super(context, null);
        this.activity = activity;
        // The total user package count is taken once here, so installs or removals after
        // construction are not reflected in it.
        this.entityCount = PackageUtils.listUserPackages(context).size();
    }

    @Override
    public final DataEntity getItem(int position) {
        // super.getItem gives the cursor moved to that position, or null. Each call builds a new
        // DataEntity from it.
        Cursor c = (Cursor) super.getItem(position);
        if (c != null) {
            return new DataEntity(c);
        }
        return null;
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        return this.activity.getLayoutInflater().inflate(R.layout.list_item_check_two_line, parent, false);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        DataEntity dataEntity = new DataEntity(cursor);
        CheckedTextView checkView = (CheckedTextView) view.findViewById(R.id.check_item);
        checkView.setText(dataEntity.name);
        // It is set on every bind because CursorAdapter reuses row views.
        checkView.setTextColor(Color.WHITE);
        if (!dataEntity.enabled) {
            checkView.setText(this.activity.getString(R.string.entity_not_supported, new Object[]{dataEntity.name}));
            // Grey is used for unsupported entities.
            checkView.setTextColor(Color.GRAY);
        } else if (EntityType.valueOf(dataEntity.type) == EntityType.APPLICATIONS && dataEntity.selected) {
            // For example, 3 of 40 packages picked gives the label with the name, 3 and 40. With 0
            // picked, the plain name stays.
            int packageCount = this.activity.task.getPackages(context).length;
            if (packageCount > 0) {
                checkView.setText(this.activity.getString(R.string.entity_applications_label, new Object[]{dataEntity.name, Integer.valueOf(packageCount), Integer.valueOf(this.entityCount)}));
            }
        }
        checkView.setEnabled(dataEntity.enabled);
        // Enabled follows the entity, but clickable is the inverse. A clickable row handles its
        // own taps, so taps on unsupported rows do not reach the list's item click handling.
        checkView.setClickable(!dataEntity.enabled);
        view.setClickable(!dataEntity.enabled);
        view.setEnabled(dataEntity.enabled);
    }
}
