/*
 * Open handler for the help sliding drawer of ConfigSmbActivityQuick. It acts only on the
 * activity's info bar views and the shared Tracker instance.
 */
package com.belsanor.backup.ui;

import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.Tracker;

/**
 * When the help drawer opens, the event is tracked and the info bar shows the expanded help title
 * and description.
 */
final class ConfigSmbQuickDrawerOpenListener implements
		SlidingDrawer.OnDrawerOpenListener {
	private ConfigSmbActivityQuick activity;

	ConfigSmbQuickDrawerOpenListener(ConfigSmbActivityQuick activity) {
		this.activity = activity;
	}

	@Override
	public final void onDrawerOpened() {
		// Each opening is recorded as one event under category ConfigSmb, action Click, label
		// Help, obtained through the application context.
		Tracker.getInstance(activity.getApplicationContext()).trackEvent("ConfigSmb", "Click", "Help");

		((TextView) activity.findViewById(R.id.info_bar_text_description)).setText(R.string.help_configsmb_description);
		((TextView) activity.findViewById(R.id.info_bar_text_title)).setText(R.string.help_configsmb_title_unwrap);
	}
}
