package com.belsanor.backup.entity;

/**
 * Handed to each handler's backup and restore to report progress and check for cancellation.
 */
public interface ProgressListener {
	public void setProgress(double progress);

	public boolean isCancelled();

	public void setProgress(double progress, boolean b);
}
