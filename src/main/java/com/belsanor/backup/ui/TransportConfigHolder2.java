package com.belsanor.backup.ui;

import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.transport.SmbConnectionTask;

/**
 * Mutable pair of an SmbConfig and an SmbConnectionTask. Both fields start as null.
 */
final class TransportConfigHolder2 {

	public SmbConfig config;
	public SmbConnectionTask storage;

	TransportConfigHolder2() {
	}

}
