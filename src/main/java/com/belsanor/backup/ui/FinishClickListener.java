package com.belsanor.backup.ui;

import android.content.DialogInterface;

/**
 * Closes the About screen from whichever dialog button it is attached to.
 */
final class FinishClickListener implements DialogInterface.OnClickListener {
    private AboutActivity activity;

    FinishClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
