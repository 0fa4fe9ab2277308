/*
 * Receives a connection outcome: the accepted config, or a failure code and message.
 */
package com.belsanor.backup.transport;

import com.belsanor.backup.config.AbstractConfig;

public interface ConnectionListener {

	void onSuccess(AbstractConfig config);

    void onFailure(int failureCode, String message);
}
