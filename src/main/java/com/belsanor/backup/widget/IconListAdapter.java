package com.belsanor.backup.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsanor.backup.pro.R;

import java.util.List;

/**
 * Array adapter for list items that have an icon attached.
 */
public class IconListAdapter extends ArrayAdapter {

    /**
	 * Array adapter constructor.
	 *
	 * @param context their context
	 * @param objects list items to use
	 */
	public IconListAdapter(Context context,  List objects) {
        // The byte argument only selects the private constructor.
        this(context, objects, (byte) 0);
    }

    /**
	 * Internal array adapter constructor. This is the basic adapter for list items
	 * with icons.
	 *
	 * @param context their context
	 * @param objects list items to use
	 * @param unused unused variable, for distinguishing adapter constructors
	 */
    private IconListAdapter(Context context, List objects, byte unused) {
        super(context, R.layout.list_item_icon, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This must stay the same layout that is passed to super, because getView inflates its
        // rows itself.
        this.itemLayoutId = R.layout.list_item_icon;
    }

    @Override()
    public View getView(int position, View view, ViewGroup parent) {
        // A null view means no recycled row is available, so a new row is inflated; passing false
        // keeps it unattached to parent.
        if (view == null) {
            view = inflater.inflate(itemLayoutId, parent, false);
        }
    	TextView textTextView =
            (TextView) view.findViewById(R.id.text);
        ImageView moreImageView =
            (ImageView) view.findViewById(R.id.browse_item_more);
        // INVISIBLE hides the arrow but keeps its space, so labels stay aligned.
        moreImageView.setVisibility(View.INVISIBLE);

        // Every item must be an IconListItem, or this cast throws ClassCastException.
        textTextView.setText(((IconListItem)getItem(position)).getLabel());
        ImageView iconImageView =
            (ImageView) view.findViewById(R.id.icon);
        iconImageView.setImageResource(((IconListItem)getItem(position)).getIconResId());

        return view;
    }

    private int itemLayoutId;
    private LayoutInflater inflater;
}
