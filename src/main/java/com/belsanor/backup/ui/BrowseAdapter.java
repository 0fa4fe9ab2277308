/*
 * Decorates the rows built by IconListAdapter for the folder browser. The parent entry shows as
 * "..", folders are white and files grey, and the row matching the activity's current path gets a
 * focus background when the start path equals the root path. Rows other than the parent also get
 * menu and icon click handlers bound to their FolderItem; all of these checks read path state from
 * BrowseActivity.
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

final class BrowseAdapter extends IconListAdapter {

    final BrowseActivity activity;

    public BrowseAdapter(final BrowseActivity activity, final Context context, final List<FolderItem> files) {
        super(context, files);
        this.activity = activity;
    }

    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final View item = super.getView(position, convertView, parent);

        final FolderItem folderItem = (FolderItem) getItem(position);

        final TextView name = (TextView) item.findViewById(R.id.text);
        final ImageView icon = (ImageView) item.findViewById(R.id.icon);
        final ImageView menu = (ImageView) item.findViewById(R.id.browse_item_more);

        if (folderItem.file.isParent()) {
            name.setText("..");
            name.setTextColor(Color.WHITE);
        } else if (folderItem.file.isDirectory()) {
            name.setTextColor(Color.WHITE);
        } else {
            name.setTextColor(Color.GRAY);
        }

        // The plain selector is reset on every bind, so a recycled row that was highlighted before
        // loses its focus background unless it matches again below.
        item.setBackgroundResource(R.drawable.list_selector_background);

        // highlight the entry that matches the current path
        boolean marked = !folderItem.file.isParent() & folderItem.file.getPath().equals(activity.currentPath);
        marked |= folderItem.file.isParent() ? false : folderItem.file.getPath().equals(activity.currentPath + "/");
        if (marked) {
            // The highlight is applied only when the browse started at the root path; otherwise
            // the plain selector set above stays.
            if (activity.startPath != null && activity.startPath.getPath().equals(activity.rootPath.getPath())) {
                item.setBackgroundResource(R.drawable.list_selector_background_focus);
            }
        }

        // A recycled row may carry a listener from another entry, so the parent row clears both
        // listeners explicitly.
        if (folderItem.file.isParent()) {
            menu.setVisibility(View.INVISIBLE);
            menu.setOnClickListener(null);
        } else {
            menu.setVisibility(View.VISIBLE);
            menu.setOnClickListener(new BrowseEntryMenuClickListener(this, folderItem));
        }

        if (folderItem.file.isParent()) {
            icon.setOnClickListener(null);
        } else {
            icon.setOnClickListener(new BrowseEntryActionClickListener(this, folderItem));
        }

        return item;
    }
}
