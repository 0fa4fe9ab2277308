/*
 * Checked exception type, created with or without a detail message.
 */
package com.belsanor.backup.util;

public final class BackupException extends Exception {
	
	public BackupException() {
		super();
	}
	
	public BackupException(final String message) {
		super(message);
	}

}
