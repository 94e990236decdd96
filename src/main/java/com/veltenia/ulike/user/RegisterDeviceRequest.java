/*
 * POST request that registers a device. The constructor fixes the endpoint and callbacks and
 * stores the four values, and postParams sends them as form fields. NicknameFragment builds it
 * with Config.deviceId and stores the string reply as the user's token.
 */
package com.veltenia.ulike.user;

import com.android.volley.Request.Method;
import com.veltenia.ulike.base.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

public class RegisterDeviceRequest extends VolleyRequest<String> {

	private static final String URL_PATH = "/device/add";

	private String nickname;
	private String verificationCodeId;
	private String verificationCode;
	private String deviceId;
	
	public RegisterDeviceRequest(String nickname, String verificationCodeId, String verificationCode, String deviceId, VolleyRequest.Callbacks<String> callbacks) {
		super(Method.POST, "http://api.server.example:7890" + URL_PATH, callbacks);
		this.nickname = nickname;
		this.verificationCodeId = verificationCodeId;
		this.verificationCode = verificationCode;
		this.deviceId = deviceId;
	}
	
	@Override
	protected Map<String, String> postParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("nickname", nickname);
		params.put("verification_code_id", verificationCodeId);
		params.put("verification_code", verificationCode);
		// The device id is sent under the key imei, whatever form of id the caller passes in.
		params.put("imei", deviceId);
		return params;
	}
}
