/*
 * Sends a single auto flag through the Request base class as a form-encoded request, with the
 * session token in a token header. The generic type declares a Boolean result. String.valueOf
 * turns the flag into text, so passing true sends the field auto=true.
 */
package com.veltenia.ulike.user;

import com.veltenia.ulike.base.Request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class SetWifiAutomaticlyApproveRequest extends Request<Boolean> {

	private static final String URL_PATH = "/needauth/config/bookreq/approve";
	
	private boolean automaticlyApprove;
	private String token;
	
	public SetWifiAutomaticlyApproveRequest(boolean automaticlyApprove, String token) {
		this.automaticlyApprove = automaticlyApprove;
		this.token = token;
	}
	
	@Override
	protected HttpUriRequest getHttpUriRequest() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("auto", String.valueOf(automaticlyApprove)));
		HttpUriRequest request = buildFormEntityRequest("http://api.server.example:7890" + URL_PATH, params);
		Header header = new BasicHeader("token", token);
		// setHeader replaces any existing header of the same name instead of adding a second token
		// header.
		request.setHeader(header);
		return request;
	}
	
}
