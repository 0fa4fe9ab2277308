package com.belsanor.backup.ui;

import android.view.View;

/**
 * Handle a click on the edit action of a bucket.
 */
final class BucketLongClickListener implements View.OnClickListener
{
  private BucketListActivity activity;
  
  private final a.a.a.e item;
  
  BucketLongClickListener(final BucketListActivity activity, final a.a.a.e item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onClick(final View view)
  {
    // A plain click listener: b() runs on the item, then edit mode is entered.
    this.item.b();
    
    // Enter edit mode
    this.activity.enterEditMode();
  }
}
