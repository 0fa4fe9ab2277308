package com.belsanor.backup.ui;

/**
 * A single entry in a list.
 */
interface ListItem
{
  /**
   * Orders this item against another list item.
   */
  int compareTo(ListItem item);
  
  void select();
  
  /**
   * Fills one row's cached views with this item's data.
   */
  void bindView(ViewHolder viewHolder);
}
