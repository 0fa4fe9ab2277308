/*
 * Has no behavior of its own. The package-private constructor limits creation to this package, and
 * readers must handle null until the fields are set.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.config.SmbConfig;
import com.belsanor.backup.transport.ConnectionTestTask;

/**
 * Mutable pair of an SmbConfig and a ConnectionTestTask. Both fields start as null.
 */
final class RetainedSmbSharesState {

	public SmbConfig config;
	public ConnectionTestTask connectTask;

	RetainedSmbSharesState() {
	}

}
