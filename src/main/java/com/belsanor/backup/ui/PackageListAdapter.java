/*
 * Lists installed packages as check rows with a label and an icon. PackageListActivity supplies
 * the inflater and the context supplies the PackageManager. Each bind loads the label and icon
 * again from the PackageInfo's applicationInfo, and takes the check state from the hosting
 * ListView.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.backup.pro.R;

import java.util.ArrayList;

final class PackageListAdapter extends ArrayAdapter<PackageInfo> {

    private PackageListActivity activity;
    private int layoutId = 0;
    private final PackageManager packageManager;

    public PackageListAdapter(final PackageListActivity activity, final Context context, final ArrayList<PackageInfo> entries) {
        super(context, R.layout.list_item_package, entries);
        this.activity = activity;
        // Same layout id that was passed to the super constructor.
        this.layoutId = R.layout.list_item_package;
        this.packageManager = context.getPackageManager();
    }

    /**
     * A recycled row is reused; label and icon come from the package's application info.
     */
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflating with a null parent means the root layout params in list_item_package are
            // not resolved against the list.
            view = activity.getLayoutInflater().inflate(layoutId, null);
        }
        // Every entry needs a non-null applicationInfo, because both the label and the icon are
        // read from it.
        final PackageInfo entry = getItem(position);
        final TextView text = (TextView) view.findViewById(android.R.id.text1);
        text.setText(entry.applicationInfo.loadLabel(packageManager));
        ((CheckedTextView) text).setChecked(((ListView) parent).isItemChecked(position));
        final ImageView image = (ImageView) view.findViewById(R.id.icon);
        image.setImageDrawable(entry.applicationInfo.loadIcon(packageManager));
        return view;
    }
}
