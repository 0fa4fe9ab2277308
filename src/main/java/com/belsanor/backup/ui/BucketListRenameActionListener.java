/*
 * Handles the rename entry of a bucket's quick-action menu. It closes the menu and hands control
 * to BucketListActivity.requestRename.
 */
package com.belsanor.backup.ui;

import android.view.View;

/**
 * Handle a click on the edit action of a bucket.
 */
final class BucketListRenameActionListener implements View.OnClickListener
{
  private BucketListActivity activity;
  
  /**
   * The menu that holds this entry; it is closed on every click, before the rename request.
   */
  private final quickaction.QuickActionMenu item;
  
  BucketListRenameActionListener(final BucketListActivity activity, final quickaction.QuickActionMenu item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onClick(final View view)
  {
    // A plain click listener: dismiss() closes the popup, then the rename is requested.
    this.item.dismiss();
    
    // Ask to rename the bucket
    BucketListActivity.requestRename(this.activity);
  }
}
