/*
 * A folder row in the browse list, built from a transport file entry, shown with the folder icon
 * and the active config's name as its comment text.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.transport.FileEntry;
import com.belsanor.backup.widget.IconListItem;

/**
 * An entry in the list that represents a folder.
 */
public final class FolderItem extends IconListItem
{
  private ItemComparator children = new ItemComparator();
  
  private BrowseActivity activity;
  /**
   * Package-visible and assigned by the public constructor after the helper constructor has set
   * the title, icon and comment.
   */
  FileEntry file;
  /**
   * Helper constructor
   */
  private FolderItem(final BrowseActivity activity, final String name, final String comment)
  {
    super(name, R.drawable.ic_folder, comment);
    
    this.activity = activity;
  }
  
  public FolderItem(final BrowseActivity activity, final FileEntry file)
  {
    // Reads file.getName() and activity.config.getName() before anything else runs, so file,
    // activity and its config must all be non-null.
    this(activity, file.getName(), activity.config.getName());
    this.file = file;
  }
}
