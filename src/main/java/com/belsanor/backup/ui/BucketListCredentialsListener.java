/*
 * Handles credentials picked in a prompt: it writes them onto the activity's SmbConfig and then
 * restarts the bucket load for the activity's current account.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.widget.CredentialsCallback;

final class BucketListCredentialsListener implements CredentialsCallback {

    /**
     * Both the config and the account are read from this activity when the credentials arrive.
     */
    private BucketListActivity activity;

    BucketListCredentialsListener(final BucketListActivity activity) {
        this.activity = activity;
    }

    /**
     * Assumes the activity's config is an SmbConfig; any other type throws ClassCastException. The
     * credentials are set before the bucket load starts.
     */
    @Override
    public final void onCredentialsChosen(final String username, final String password) {
        ((SmbConfig) activity.config).setUsername(username);
        ((SmbConfig) activity.config).setPassword(password);
        activity.startBucketLoad(activity.account);
    }
}
