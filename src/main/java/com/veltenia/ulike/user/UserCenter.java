/*
 * Keeps the signed-in user's session and settings in an injected SharedPreferences, and tells
 * observers through the inherited notifyLogin and notifyLogout when the session changes. Every
 * write commits synchronously, so a getter called right after a setter sees the new value.
 */
package com.veltenia.ulike.user;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

@Singleton
public class UserCenter extends LoginObservable {

	@Inject
	@Named("user")
	private SharedPreferences preferences;

	/**
	 * All four fields go into one edit and are committed together; a null result is ignored and
	 * notifies nobody.
	 */
	public void login(LoginResult result) {
		if (result != null) {
			preferences.edit()
					.putLong(KEY_ID, result.getId())
					.putString(KEY_NICKNAME, result.getNickname())
					.putString(KEY_TOKEN, result.getToken())
					.putString(KEY_AVATAR_URL, result.getAvatarUrl()).commit();
			notifyLogin();
		}
	}

	/**
	 * Empty values are ignored; a real change notifies through notifyLogin so observers redraw the
	 * profile.
	 */
	public void changeAvatar(String avatarUrl) {
		if (!TextUtils.isEmpty(avatarUrl)) {
			setAvatarUrl(avatarUrl);
			notifyLogin();
		}
	}

	public void changeNickname(String nickname) {
		if (!TextUtils.isEmpty(nickname)) {
			setNickname(nickname);
			notifyLogin();
		}
	}

	/**
	 * Only the id and token are cleared; nickname and avatar stay stored, but isLogin turns false
	 * because the id becomes -1.
	 */
	public void logout() {
		preferences.edit().putLong(KEY_ID, -1).putString(KEY_TOKEN, null)
				.commit();
		notifyLogout();
	}

	private static final String KEY_ID = "id";

	public long getId() {
		return preferences.getLong(KEY_ID, -1);
	}

	private static final String KEY_NICKNAME = "nickname";

	public String getNickname() {
		return preferences.getString(KEY_NICKNAME, null);
	}

	public void setNickname(String nickname) {
		preferences.edit().putString(KEY_NICKNAME, nickname).commit();
	}

	private static final String KEY_AVATAR_URL = "avatar_url";

	public String getAvatarUrl() {
		return preferences.getString(KEY_AVATAR_URL, null);
	}

	public void setAvatarUrl(String url) {
		preferences.edit().putString(KEY_AVATAR_URL, url).commit();
	}

	private static final String KEY_TOKEN = "token";

	public String getToken() {
		return preferences.getString(KEY_TOKEN, null);
	}

	public void setToken(String token) {
		preferences.edit().putString(KEY_TOKEN, token).commit();
	}

	/**
	 * Needs both a positive id and a non-empty token, so this is false before any login and after
	 * logout.
	 */
	public boolean isLogin() {
		return getId() > 0 && !TextUtils.isEmpty(getToken());
	}

	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_IN = "expires_in";

	/**
	 * OAuth token fields kept under keys separate from the app's own session token; a null token
	 * writes nothing.
	 */
	public void writeAccessToken(Oauth2AccessToken token) {
		if (token != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(KEY_UID, token.getUid());
			editor.putString(KEY_ACCESS_TOKEN, token.getToken());
			editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
			editor.commit();
		}
	}

	/**
	 * Always returns a token object; with nothing stored it has an empty uid and token and an
	 * expiry of 0.
	 */
	public Oauth2AccessToken readAccessToken() {
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setUid(preferences.getString(KEY_UID, ""));
		token.setToken(preferences.getString(KEY_ACCESS_TOKEN, ""));
		token.setExpiresTime(preferences.getLong(KEY_EXPIRES_IN, 0));
		return token;
	}

	private static final String KEY_WIFI_AUTOMATICLY_APPROVE = "wifi_automaticly_approve";

	/**
	 * Defaults to true until the server or the user sets a value.
	 */
	public boolean isWifiAutomaticlyApprove() {
		return preferences.getBoolean(KEY_WIFI_AUTOMATICLY_APPROVE, true);
	}

	public void setWifiAutomaticlyApprove(boolean wifiAutomaticlyApprove) {
		preferences
				.edit()
				.putBoolean(KEY_WIFI_AUTOMATICLY_APPROVE,
						wifiAutomaticlyApprove).commit();
	}

}
