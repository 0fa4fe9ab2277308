package com.belsanor.backup.transport;

import com.belsanor.backup.config.AbstractConfig;

/**
 * Follows a config check: onCheckStarted when it starts, onCheckFinished with whether it passed and its profile.
 */
public interface ResultCallback {
	void onCheckStarted(ConfigCheckTask task);
	void onCheckFinished(boolean passed, AbstractConfig profile);
}
