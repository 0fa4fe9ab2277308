/*
 * When the SMB settings help drawer opens, this records a help click event with the tracker. It
 * then fills the info bar with the help description and the unwrapped title, which the close
 * listener later swaps back.
 */
package com.belsanor.backup.ui;

import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.belsanor.backup.pro.R;
import com.belsanor.backup.util.Tracker;

final class ConfigSmbDrawerOpenListener implements SlidingDrawer.OnDrawerOpenListener {
    private ConfigSmbActivity activity;

    ConfigSmbDrawerOpenListener(ConfigSmbActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDrawerOpened() {
         Tracker.getInstance(activity.getApplicationContext()).trackEvent("ConfigSmb", "Click", "Help");
         ((TextView)activity.findViewById(R.id.info_bar_text_description)).setText(R.string.help_configsmb_description);
         ((TextView)activity.findViewById(R.id.info_bar_text_title)).setText(R.string.help_configsmb_title_unwrap);
    }
}
