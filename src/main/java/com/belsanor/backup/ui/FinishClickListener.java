package com.belsanor.backup.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the screen from whichever dialog button it is attached to.
 */
final class FinishClickListener implements DialogInterface.OnClickListener {
    private Activity activity;

    FinishClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
