/*
 * Handles the upgrade dialog's button: paid editions open the in-app AboutActivity, others open a
 * market search for the app's package.
 */
package com.belsanor.backup.license;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belsanor.backup.ui.AboutActivity;

final class UpgradeClickListener implements DialogInterface.OnClickListener {

    private License license;
    private final Context context;

    UpgradeClickListener(License license, Context context) {
        this.license = license;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent;
        if (license.isPaid()) {
            intent = new Intent(context, AboutActivity.class);
        } else {
            Uri uri = Uri.parse("market://search?q=pname:com.belsanor.backup");
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        // NEW_TASK is needed because the context given may not be an Activity;
        // EXCLUDE_FROM_RECENTS keeps the opened screen out of the recent tasks list.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        );
        context.startActivity(intent);
    }
}
