/*
 * Mutable holder for a single SMB configuration, which stays null until a caller assigns it.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.config.SmbConfig;

final class ConfigHolder {

	public SmbConfig config;

	ConfigHolder() {
	}

}
