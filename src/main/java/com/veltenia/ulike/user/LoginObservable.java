/*
 * Keeps a list of LoginObservers and calls each of them on login or logout. Every access goes
 * through the list's own lock, so a registration from another thread waits until a notification
 * loop has finished.
 */
package com.veltenia.ulike.user;

import java.util.ArrayList;
import java.util.List;

public class LoginObservable {
	private List<LoginObserver> observers = new ArrayList<LoginObserver>();
	
	public void register(LoginObserver observer) {
		synchronized (observers) {
			if(observers.contains(observer) == false) {
				// Inserting at index 0 means the most recently registered observer is notified
				// first. An observer already in the list is not added again, so it is called once
				// per event.
				observers.add(0, observer);
			}			
		}
	}
	
	public void unregister(LoginObserver observer) {
		// A null observer is ignored, and an observer that is not in the list leaves it unchanged.
		if(observer != null) {
			synchronized (observers) {
				int index = observers.indexOf(observer);
				if(index != -1) {
					observers.remove(index);
				}				
			}
		}
	}
	
	public void notifyLogin() {
		synchronized (observers) {
			for (LoginObserver observer : observers) {
				observer.onLogin();
			}			
		}
	}
	
	public void notifyLogout() {
		synchronized (observers) {
			for (LoginObserver observer : observers) {
				observer.onLogout();
			}
		}
	}
}
