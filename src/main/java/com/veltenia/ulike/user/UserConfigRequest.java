/*
 * Describes an authenticated GET for the user's server-side configuration, sending the session
 * token in a header named token.
 */
package com.veltenia.ulike.user;

import android.net.Uri;

import com.veltenia.ulike.base.Request;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;

public class UserConfigRequest extends Request<UserConfigRequest.Config> {

	private static final String URL_PATH = "/needauth/config/get";
	private String token;

	public UserConfigRequest(String token) {
		this.token = token;
	}

	@Override
	protected HttpUriRequest getHttpUriRequest() {
		Uri.Builder builder = Uri.parse("http://api.bookapp.example:7890" + URL_PATH).buildUpon();
		HttpUriRequest request = new HttpGet(builder.toString());
		Header tokenHeader = new BasicHeader("token", token);
		request.setHeader(tokenHeader);
		return request;
	}

	/**
	 * UserAdminFragment reads only autoApprove from the result.
	 */
	public static class Config {
		public boolean autoApprove;
	}
}
