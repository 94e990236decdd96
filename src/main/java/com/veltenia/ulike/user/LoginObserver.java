/*
 * Callback pair that LoginObservable invokes when the user logs in or out.
 */
package com.veltenia.ulike.user;

public interface LoginObserver {
	public void onLogin();
	public void onLogout();
}
