/*
 * When the info-bar drawer opens, records a help click, then fills the description and title views
 * with the string resources given at construction. InfoBarCloseListener restores the title on
 * close.
 */
package com.belsanor.backup.util;

import android.app.Activity;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.belsanor.backup.pro.R;

final class InfoBarOpenListener implements SlidingDrawer.OnDrawerOpenListener {

    private final Activity activity;
    private final String label;
    private final int descriptionRes;
    private final int titleRes;

    InfoBarOpenListener(final Activity activity, final String label, 
            final int descriptionRes, final int titleRes) {
        this.activity = activity;
        this.label = label;
        this.descriptionRes = descriptionRes;
        this.titleRes = titleRes;
    }

    @Override
    public void onDrawerOpened() {
        // The event is recorded under label, with the fixed values "Click" and "Help".
        Tracker.getInstance(activity.getApplicationContext()).trackEvent(label, "Click", "Help");
        ((TextView) activity.findViewById(R.id.info_bar_text_description)).setText(descriptionRes);
        ((TextView) activity.findViewById(R.id.info_bar_text_title)).setText(titleRes);
    }
}
