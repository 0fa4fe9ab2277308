/*
 * Result of a CreateDirectoryTask: an error code and a message, where code 1 with an empty message
 * means success.
 */
package com.belsanor.backup.ui;

final class StatusErrorResult {

	private CreateDirectoryTask task;

	final int code;

	private String message;

	public StatusErrorResult(final CreateDirectoryTask task, final int errorCode, final Exception e) {
		this.task = task;

		code = errorCode;
		// e must be non-null, though its message may itself be null.
		message = e.getMessage();
	}


	public StatusErrorResult(CreateDirectoryTask task) {
		this.task = task;
		// 1: success
		code = 1;
		message = "";
	}
}
