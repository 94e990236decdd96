/*
 * Sends a new nickname as a form-encoded request, with the session token in a token header.
 * ChangeNicknameActivity runs it through a RequestLoader and treats the absence of an exception as
 * success, so no value from the reply is used.
 */
package com.veltenia.ulike.user;

import com.veltenia.ulike.base.Request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class UpdateNicknameRequest extends Request<UpdateNicknameRequest.ChangeNicknameResult> {

	private static final String URL_PATH = "/needauth/device/nickname/update";
	
	private String nickname;
	private String token;
	
	public UpdateNicknameRequest(String nickname, String token) {
		this.nickname = nickname;
		this.token = token;
	}
	
	@Override
	protected HttpUriRequest getHttpUriRequest() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("nickname", nickname));
		HttpUriRequest request = buildFormEntityRequest("http://api.server.example:7890" + URL_PATH, params);
		Header header = new BasicHeader("token", token);
		request.setHeader(header);
		return request;
	}
	
	/**
	 * Holds no data; it only serves as the loader's result type, and ChangeNicknameActivity never
	 * reads it.
	 */
	public static class ChangeNicknameResult {
		
	}
}
