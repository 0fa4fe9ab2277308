/*
 * List adapter for the SMB config screen that keeps a reference to its owning activity.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * List adapter of the SMB config activity
 */
final class ConfigSmbAdapter extends ArrayAdapter
{
  private ConfigSmbActivity activity;
  
  public ConfigSmbAdapter(final ConfigSmbActivity activity, final Context context)
  {
    // Rows show each item's toString in the platform's one-line text layout.
    super(context, android.R.layout.simple_list_item_1);
    
    this.activity = activity;
  }
}
