/*
 * Lazy singleton for the Weibo account: the user is parsed from the "user" preferences on first
 * access and written back by save(), while getToken reads the preferences on every call.
 */
package com.veltenia.ulike.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltenia.ulike.Ulike;

/**
 * The Weibo account of the legacy API: the user is kept in SharedPreferences, the token is the one
 * that the Weibo sign-in stored.
 */
public class AccountInfo {
	private static AccountInfo instance;
	private WBUser user;

	public static synchronized AccountInfo getInstance() {
		if (instance == null) {
			instance = new AccountInfo();
			try {
				instance.user = WBUser.parse(preferences().getString("wbuser", null));
			} catch (Exception e) {
				// nothing saved yet
			}
		}
		return instance;
	}

	private static SharedPreferences preferences() {
		return Ulike.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	public WBUser getUser() {
		return user;
	}

	public void setUser(WBUser user) {
		this.user = user;
	}

	public String getToken() {
		return preferences().getString("access_token", null);
	}

	public void save() throws Exception {
		// Throws NullPointerException when no user is set; commit writes synchronously.
		preferences().edit().putString("wbuser", user.toJson()).commit();
	}
}
