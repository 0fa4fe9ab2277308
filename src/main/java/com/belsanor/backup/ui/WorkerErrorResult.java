package com.belsanor.backup.ui;

/**
 * Outcome of a BrowseRenameTask: code 1 is success with an empty message, 2 is failure with the
 * exception's message.
 */
final class WorkerErrorResult {
	private BrowseRenameTask task;

	final int code;

	final String message;

	public WorkerErrorResult(BrowseRenameTask task) {
		this.task = task;

		// 1: success
		code = 1;
		message = "";
	}

	public WorkerErrorResult(BrowseRenameTask task, Exception e) {
		this.task = task;

		// 2: failure
		code = 2;
		message = e.getMessage();
	}
}
