package com.belsanor.backup.ui;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.FileEntry;

/**
 * The ".." row. Selecting it loads the folder below the current one in the activity's entries.
 */
final class ParentDirItem extends BucketFolderEntry {
    private BucketListActivity activity;

    ParentDirItem(BucketListActivity activity, FileEntry fileEntry) {
        super(activity, fileEntry);
        this.activity = activity;
    }

    @Override
    public final void bindView(ViewHolder v) {
        super.bindView(v);
        v.icon.setImageResource(R.drawable.ic_list_dir_up);
        v.title.setText("..");
    }

    /**
     * entries acts as a path stack with the current folder on top. Example: [a, b] pops b and
     * loads a, which stays on top, leaving [a]. A null top, a single entry or an empty stack all
     * load null.
     */
    @Override
    public final void select() {
        FileEntry fileEntry;
        if (this.activity.entries.size() > 0) {
            FileEntry entry = (FileEntry) this.activity.entries.remove(this.activity.entries.size() - 1);
            if (entry == null) {
                fileEntry = entry;
            } else if (this.activity.entries.size() > 0) {
                fileEntry = (FileEntry) this.activity.entries.get(this.activity.entries.size() - 1);
            } else {
                fileEntry = null;
            }
        } else {
            fileEntry = null;
        }
        this.activity.startBucketLoad(fileEntry);
    }
}
