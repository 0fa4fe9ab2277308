/*
 * Receives progress and finish reports and is polled for cancellation.
 */
package com.belsanor.backup.entity;

public interface ProgressListener {
	public void onProgress(double progress);

	public boolean isCancelled();

	public void onFinished(double progress, boolean b);
}
