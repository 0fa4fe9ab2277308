/*
 * When the info-bar sliding drawer closes, sets the title view back to a fixed string resource. It
 * pairs with InfoBarOpenListener, which swaps in help text when the drawer opens.
 */
package com.belsanor.backup.util;

import android.app.Activity;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.belsanor.backup.pro.R;

final class InfoBarCloseListener implements SlidingDrawer.OnDrawerCloseListener {

    private final Activity activity;
    private final int messageRes;

    InfoBarCloseListener(final Activity activity, final int messageRes) {
        this.activity = activity;
        this.messageRes = messageRes;
    }

    @Override
    public void onDrawerClosed() {
        ((TextView) activity.findViewById(R.id.info_bar_text_title)).setText(messageRes);
    }
}
