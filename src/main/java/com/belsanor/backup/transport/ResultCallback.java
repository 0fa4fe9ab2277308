package com.belsanor.backup.transport;

import com.belsanor.backup.config.AbstractConfig;

/**
 * Gets the outcome of a config check; onError can force the error dialog for the given profile.
 */
public interface ResultCallback {
	void onSuccess(ConfigCheckTask result);
	void onError(boolean forceShowDialog, AbstractConfig profile);
}
