/*
 * Builds a user registration POST with fluent setters. Create it with callbacks, chain username,
 * nickname and password, and postParams then supplies the form fields. A setter that is never
 * called leaves its field null, and that null is put into the map.
 */
package com.veltenia.ulike.user;

import com.android.volley.Request.Method;
import com.veltenia.ulike.base.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

public class SignupRequest extends VolleyRequest<User> {

	private static final String URL_PATH = "/user/register";

	private String username;
	private String nickname;
	private String password;
	
	public SignupRequest(VolleyRequest.Callbacks<User> callbacks) {
		super(Method.POST, "http://api.server.example:7890" + URL_PATH, callbacks);
	}
	
	public SignupRequest username(String username) {
		this.username = username;
		return this;
	}
	
	public SignupRequest nickname(String nickname) {
		this.nickname = nickname;
		return this;
	}
	
	public SignupRequest password(String password) {
		this.password = password;
		return this;
	}

	@Override
	protected Map<String, String> postParams() {
		Map<String, String> params = new HashMap<String, String>();
		// The local names differ from the form keys: username is sent as account and nickname as
		// nickName.
		params.put("account", username);
		params.put("nickName", nickname);
		params.put("password", password);
		return params;
	}
}
