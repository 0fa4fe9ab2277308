package com.belsanor.backup.ui;

/**
 * Outcome of a BrowseConnectTask: code 1 is success with an empty message, 2 is failure with the
 * exception's message.
 */
final class WorkerErrorResult {
	private BrowseConnectTask task;

	final int code;

	final String message;

	public WorkerErrorResult(BrowseConnectTask task) {
		this.task = task;

		// 1: success
		code = 1;
		message = "";
	}

	public WorkerErrorResult(BrowseConnectTask task, Exception e) {
		this.task = task;

		// 2: failure
		code = 2;
		message = e.getMessage();
	}
}
