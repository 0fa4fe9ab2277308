/*
 * When the Dropbox config screen's sliding drawer closes, sets the info bar title to the collapsed
 * help text, looking up the title view by id on each close.
 */
package com.belsanor.backup.ui;

import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.belsanor.backup.pro.R;

final class DrawerCloseListener implements SlidingDrawer.OnDrawerCloseListener {
	private ConfigDropboxActivity activity;

	DrawerCloseListener(final ConfigDropboxActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDrawerClosed() {
		((TextView) activity.findViewById(R.id.info_bar_text_title))
				.setText(R.string.help_configdropbox_title_collapse);
	}
}
