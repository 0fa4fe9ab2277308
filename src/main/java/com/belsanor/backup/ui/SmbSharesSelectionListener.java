package com.belsanor.backup.ui;

import com.belsanor.backup.widget.CredentialsCallback;

/**
 * Stores the chosen credentials in smbConfig and then connects.
 */
final class SmbSharesSelectionListener implements CredentialsCallback {
	private TransportConfigSmbSharesActivity activity;

	SmbSharesSelectionListener(TransportConfigSmbSharesActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCredentialsChosen(String username, String password) {

		activity.smbConfig.setUsername(username);
		activity.smbConfig.setPassword(password);

		// The credentials are set first so startConnect finds them in smbConfig.
		activity.startConnect();
	}
}
