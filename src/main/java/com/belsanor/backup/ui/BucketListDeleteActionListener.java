/*
 * Handles the delete entry of a bucket's quick-action menu by closing the menu and then passing
 * control to BucketListActivity.requestDelete.
 */
package com.belsanor.backup.ui;

import android.view.View;

/**
 * Handle a click on a bucket action.
 */
final class BucketListDeleteActionListener implements View.OnClickListener
{
  private BucketListActivity activity;
  
  /**
   * The menu that holds this entry; it is closed on every click.
   */
  private final quickaction.QuickActionMenu item;
  
  BucketListDeleteActionListener(final BucketListActivity activity, final quickaction.QuickActionMenu listItem)
  {
    this.activity = activity;
    this.item = listItem;
  }
  
  @Override
  public final void onClick(final View view)
  {
    // dismiss() closes the popup before the delete is requested.
    this.item.dismiss();
    
    // Ask to delete the bucket
    BucketListActivity.requestDelete(this.activity);
  }
}
