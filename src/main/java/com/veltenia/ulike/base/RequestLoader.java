/*
 * Loader that keeps the last delivered result: once anything, even null, has been delivered,
 * onStartLoading hands it out again without a new network call.
 */
package com.veltenia.ulike.base;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Runs a {@link Request} in the background. A failure delivers null and is kept for
 * {@link #getException()}.
 */
public class RequestLoader<T> extends AsyncTaskLoader<T> {
	private final Request<T> request;
	private Exception exception;
	private boolean loaded;
	private T data;

	public RequestLoader(Context context, Request<T> request) {
		super(context);
		this.request = request;
	}

	@Override
	public T loadInBackground() {
		try {
			// Cleared before each run, so a success after a failure no longer reports the old
			// exception.
			exception = null;
			return request.execute();
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}

	public Exception getException() {
		return exception;
	}

	@Override
	protected void onStartLoading() {
		if (loaded) {
			deliverResult(data);
		} else {
			forceLoad();
		}
	}

	@Override
	public void deliverResult(T data) {
		// A failure's null also sets loaded, so a restart redelivers null instead of retrying.
		this.data = data;
		loaded = true;
		super.deliverResult(data);
	}
}
