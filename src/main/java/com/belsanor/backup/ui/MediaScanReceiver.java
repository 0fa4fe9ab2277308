/*
 * Mirrors the media scanner's start and finish broadcasts on RestoreActivity's title progress
 * indicator. The receiver must be registered for both actions, and it unregisters itself on
 * finish, so one registration covers a single scan.
 */
package com.belsanor.backup.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the title spinner while the media scanner runs after a restore, then unregisters itself.
 */
final class MediaScanReceiver extends BroadcastReceiver {

    private final RestoreActivity activity;

    MediaScanReceiver(final RestoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(intent.getAction())) {
            activity.setTitleProgressVisible(true);
        } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
            activity.setTitleProgressVisible(false);
            // The receiver is unregistered through the activity, so it must have been registered
            // on that same activity context.
            activity.unregisterReceiver(this);
        }
    }
}
