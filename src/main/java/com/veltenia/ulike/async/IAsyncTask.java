/*
 * Callbacks through which async tasks report results or errors by id.
 */
package com.veltenia.ulike.async;

public interface IAsyncTask {
	public void complete(int cmdid, Object result);
	public void onError(int cmdid, String message);
}
