/*
 * Carries an account's id, login name and nickname as public fields.
 */
package com.veltenia.ulike.user;

/** An account, as SignupRequest answers it. */
public class User {
	public long id;
	public String account;
	public String nickname;
}
