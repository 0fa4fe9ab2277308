/*
 * When the SMB settings help drawer closes, this resets the info bar title to the collapsed help
 * title. The description text set on opening is left in place.
 */
package com.belsanor.backup.ui;

import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.belsanor.backup.pro.R;

final class ConfigSmbDrawerCloseListener implements SlidingDrawer.OnDrawerCloseListener {
    private ConfigSmbActivity activity;

    ConfigSmbDrawerCloseListener(ConfigSmbActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDrawerClosed() {
         ((TextView)activity.findViewById(R.id.info_bar_text_title)).setText(R.string.help_configsmb_title_collapse);
    }
}
