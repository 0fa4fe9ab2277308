package com.belsanor.backup.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenUriClickListener implements DialogInterface.OnClickListener {
    private AboutActivity activity;
    private final Uri uri;

    OpenUriClickListener(AboutActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Hands the URI to whichever app handles ACTION_VIEW for it.
        Intent intent = new Intent("android.intent.action.VIEW", this.uri);
        this.activity.startActivity(intent);
    }
}
