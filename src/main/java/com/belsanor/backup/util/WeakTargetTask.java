/*
 * AsyncTask base that holds its target only weakly. Each phase reads the reference again and skips
 * its hook when the target is gone, and doInBackground then returns null. Because the phases check
 * separately, the pre-execute hook may run and the post-execute hook may still be skipped.
 * Subclasses implement runInBackground and can override the two target hooks.
 */
package com.belsanor.backup.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakTargetTask extends AsyncTask<Object, Void, Object> {
	
	private WeakReference<Object> targetRef;
	
	public WeakTargetTask(final Object target) {
		targetRef = new WeakReference<Object>(target);
	}
	
	/**
	 * Replaces the target, so the phases that have not run yet call back to the new object.
	 */
	public void setTarget(final Object target) {
		targetRef = new WeakReference<Object>(target);
	}
	
	@Override
	protected final void onPreExecute() {
		final Object target = targetRef.get();
		if (target != null) {
			onTargetPreExecute(target);
		}
	}
	
	@Override
	protected final Object doInBackground(final Object... params) {
		final Object target = targetRef.get();
		return target != null ?
			runInBackground(target, params) : null;
	}
	
	@Override
	protected final void onPostExecute(final Object result) {
		final Object target = targetRef.get();
		if (target != null) {
			onTargetPostExecute(target, result);
		}
	}
	
	/**
	 * Runs on the worker thread with a strong target reference for the duration of the call, and
	 * its result is passed to onTargetPostExecute.
	 */
	protected abstract Object runInBackground(final Object target, final Object... params);

	protected void onTargetPreExecute(final Object target) { }

	protected void onTargetPostExecute(final Object target, final Object result) { }
}
