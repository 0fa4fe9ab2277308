/*
 * Opens this app's store details page by building a view intent from a fixed store URL plus the
 * package name.
 */
package com.belsanor.backup.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class LicenseMarketClickListener implements View.OnClickListener {

    private LicenseActivity activity;

    LicenseMarketClickListener(final LicenseActivity activity) {
        this.activity = activity;
    }

    public final void onClick(final View v) {
        final String url = "http://market.android.com/details?id=" + activity.getPackageName();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // startActivity throws ActivityNotFoundException if no installed app can handle the URL.
        activity.startActivity(intent);
    }
}
