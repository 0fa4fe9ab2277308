package com.belsanor.backup.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.widget.IconListAdapter;

import java.util.List;

/**
 * List adapter for the items shown by BrowseActivity
 */
final class BrowseItemAdapter extends IconListAdapter
{
  public BrowseItemAdapter(Context context, List items)
  {
    super(context, items);
  }
  
  /**
   * Every row reuses the base view but always gets the selector background, a hidden "more"
   * indicator and white text, whatever the base set.
   */
  @Override
  public final View getView(final int position, final View convertView, final ViewGroup parent)
  {
    // Get base view
    View listView = super.getView(position, convertView, parent);
    
    // Set item background to selector
    listView.setBackgroundResource(R.drawable.list_selector_background);
    
    // Hide the "more" indicator and ensure text is white
    TextView textView = (TextView)listView.findViewById(R.id.text);
    // INVISIBLE rather than GONE keeps the indicator's space, so the text stays where it would be
    // if it were shown.
    listView.findViewById(R.id.browse_item_more).setVisibility(View.INVISIBLE);
    textView.setTextColor(Color.WHITE);
    
    // Return modified view
    return listView;
  }
}
