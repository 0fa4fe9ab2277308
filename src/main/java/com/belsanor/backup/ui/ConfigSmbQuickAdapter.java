/*
 * Same single-line list adapter as for the SMB config screen, here tied to ConfigSmbActivityQuick.
 */
package com.belsanor.backup.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * List adapter of the SMB config QuickZugang activity
 */
final class ConfigSmbQuickAdapter extends ArrayAdapter
{
  private ConfigSmbActivityQuick activity;
  
  public ConfigSmbQuickAdapter(final ConfigSmbActivityQuick activity, final Context context)
  {
    // No custom view is built, so each row is just the item's toString text.
    super(context, android.R.layout.simple_list_item_1);
    
    this.activity = activity;
  }
}
