package com.belsanor.backup.ui;

import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.transport.SmbConnectionTask;

/**
 * Mutable pair of an SmbConfig and an SmbConnectionTask. Both fields start as null.
 */
final class RetainedSmbSharesState {

	public SmbConfig config;
	public SmbConnectionTask connectTask;

	RetainedSmbSharesState() {
	}

}
