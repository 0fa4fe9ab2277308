package com.belsanor.backup.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Holds its target weakly, so a running task never keeps it alive. Each hook is skipped if the
 * target has been collected by then.
 */
public abstract class WeakTargetTask<T, P, R> extends AsyncTask<P, Void, R> {
	
	private WeakReference<T> targetRef;
	
	public WeakTargetTask(final T target) {
		targetRef = new WeakReference<T>(target);
	}
	
	/**
	 * Lets a replacement object, such as a recreated activity, receive the remaining callbacks.
	 */
	public void setTarget(final T target) {
		targetRef = new WeakReference<T>(target);
	}
	
	@Override
	protected final void onPreExecute() {
		final T target = targetRef.get();
		if (target != null) {
			onTargetPreExecute(target);
		}
	}
	
	@Override
	protected final R doInBackground(final P... params) {
		final T target = targetRef.get();
		// If the target is already gone, no background work runs and null is returned.
		return target != null ?
			runInBackground(target, params) : null;
	}
	
	@Override
	protected final void onPostExecute(final R result) {
		final T target = targetRef.get();
		if (target != null) {
			onTargetPostExecute(target, result);
		}
	}
	
	protected abstract R runInBackground(final T target, final P... params);

	protected void onTargetPreExecute(final T target) { }

	protected void onTargetPostExecute(final T target, final R result) { }
}
