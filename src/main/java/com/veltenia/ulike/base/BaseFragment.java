/*
 * RoboFragment base whose login and logout callbacks do nothing until a subclass overrides them.
 */
package com.veltenia.ulike.base;

import com.veltenia.ulike.user.LoginObserver;

import roboguice.fragment.RoboFragment;

public class BaseFragment extends RoboFragment implements LoginObserver {

	@Override
	public void onLogin() {
	}

	@Override
	public void onLogout() {
	}
}
