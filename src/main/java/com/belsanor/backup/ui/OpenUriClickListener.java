/*
 * Dialog button handler that opens its fixed URI with a VIEW intent started from the given
 * activity. It does this for whichever button it is attached to, since the button index is
 * ignored.
 */
package com.belsanor.backup.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenUriClickListener implements DialogInterface.OnClickListener {
    private Activity activity;
    private final Uri uri;

    OpenUriClickListener(Activity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.intent.action.VIEW", this.uri);
        this.activity.startActivity(intent);
    }
}
