package com.belsanor.backup.ui;

import com.belsanor.backup.widget.CredentialsCallback;

/**
 * Copies the chosen username and password onto the activity's shared operation config and lists
 * the shares again with them.
 */
final class SmbCredentialsListener implements CredentialsCallback {
    private BrowseSmbSharesActivity activity;

    SmbCredentialsListener(BrowseSmbSharesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCredentialsChosen(String username, String password) {
        this.activity.operation.setUsername(username);
        this.activity.operation.setPassword(password);
        this.activity.startRefresh();
    }
}
