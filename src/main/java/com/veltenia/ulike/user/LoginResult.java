/*
 * Holds the id, nickname, token and avatar address of a sign-in answer; there are only getters,
 * and nothing in this class sets the fields.
 */
package com.veltenia.ulike.user;

/** The app's answer to a sign-in. */
public class LoginResult {
	private long id;
	private String nickname;
	private String token;
	private String avatarUrl;

	public long getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}

	public String getToken() {
		return token;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}
}
