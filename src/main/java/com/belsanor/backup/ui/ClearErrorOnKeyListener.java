/*
 * When Back is pressed on a text field of the FTP settings screen, clears any error shown on that
 * field.
 */
package com.belsanor.backup.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

final class ClearErrorOnKeyListener implements View.OnKeyListener {

    private ConfigFtpActivity activity;

    ClearErrorOnKeyListener(final ConfigFtpActivity activity) {
        this.activity = activity;
    }

    public final boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (v instanceof TextView) {
                final TextView text = (TextView) v;
                text.setError(null);
            }
        }
        // Returning false leaves the key unconsumed, so Back still does its usual action after the
        // error is cleared.
        return false;
    }
}
