/*
 * Starts the task on the shared THREAD_POOL_EXECUTOR instead of the default executor, so such
 * tasks do not wait behind each other, and returns the same task so it can be kept.
 */
package android.support.v4.content;

/**
 * A ModernAsyncTask that is public and runs on the thread pool, so that several tasks run at once.
 * It lives in this package because ModernAsyncTask is package-private.
 */
public abstract class ConcurrentTask<Params, Progress, Result> extends ModernAsyncTask<Params, Progress, Result> {

	public final ConcurrentTask<Params, Progress, Result> exe(Params... params) {
		executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		return this;
	}
}
