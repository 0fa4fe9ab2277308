/*
 * When the Dropbox configuration help drawer opens, records a help click under the ConfigDropbox
 * category, then shows the Dropbox help description and expanded title in the info bar.
 */
package com.belsanor.backup.ui;

import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.Tracker;

final class ConfigDropboxDrawerOpenListener implements SlidingDrawer.OnDrawerOpenListener {

	private ConfigDropboxActivity activity;

	ConfigDropboxDrawerOpenListener(final ConfigDropboxActivity _activity) {
		this.activity = _activity;
	}

	@Override
	public final void onDrawerOpened() {
		// Tracking runs first, so the event is logged before either view lookup takes place.
		Tracker.getInstance(
				this.activity.getApplicationContext()).trackEvent(
				"ConfigDropbox", "Click", "Help");

		final TextView info_text = (TextView) this.activity
				.findViewById(R.id.info_bar_text_description);
		info_text.setText(R.string.help_configdropbox_description);
		final TextView button_help = (TextView) this.activity
				.findViewById(R.id.info_bar_text_title);
		button_help.setText(R.string.help_configdropbox_title_unwrap);
	}

}
