/*
 * When the SD card configuration help drawer closes, puts the collapsed help title back in the
 * info bar.
 */
package com.belsanor.backup.ui;

import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.belsanor.backup.pro.R;

final class ConfigSdcardDrawerCloseListener implements SlidingDrawer.OnDrawerCloseListener {

	private ConfigSdcardActivity activity;

	ConfigSdcardDrawerCloseListener(final ConfigSdcardActivity _activity) {
		this.activity = _activity;
	}

	@Override
	public final void onDrawerClosed() {
		// Only the title is reset; the description set when the drawer opened stays in place.
		final TextView button_help = (TextView) this.activity
				.findViewById(R.id.info_bar_text_title);
		button_help.setText(R.string.help_configsdcard_title_collapse);
	}

}
