package com.belsanor.backup.ui;

import android.text.TextUtils;

import com.belsanor.backup.widget.CredentialsCallback;

/**
 * Stores the chosen credentials in smbConfig and then connects, or lists the shares again when
 * no share was chosen yet.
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
		if (TextUtils.isEmpty(activity.smbConfig.getDirectory())) {
			activity.onRefreshClick(null);
		} else {
			activity.startConnect();
		}
	}
}
