/*
 * Whenever the help drawer closes, the info bar title of ConfigSmbActivityQuick goes back to its
 * collapsed help text, undoing the title set when the drawer opened.
 */
package com.belsanor.backup.ui;

import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.belsanor.backup.pro.R;

/**
 * On close only the title changes back; the description set on open stays.
 */
final class ConfigSmbQuickDrawerCloseListener implements
		SlidingDrawer.OnDrawerCloseListener {

	private ConfigSmbActivityQuick activity;

	ConfigSmbQuickDrawerCloseListener(ConfigSmbActivityQuick activity) {
		this.activity = activity;
	}

	@Override
	public final void onDrawerClosed() {
		((TextView) activity.findViewById(R.id.info_bar_text_title))
				.setText(R.string.help_configsmb_title_collapse);
	}
}
