// Stand-in for the old Weibo SDK's com.weibo.net.Weibo (served by no registry), plain: request()
// answers users/show.json without network, with a user built from the uid or screen_name parameter.
package com.weibo.net;

import android.content.Context;

import org.json.JSONObject;

public class Weibo {
	public static String SERVER = "http://api.weibo.example:7890/2/";
	private static final String APP_KEY = "ulike";
	private static Weibo instance;
	private String accessToken;

	public static String getAppKey() {
		return APP_KEY;
	}

	public static synchronized Weibo getInstance() {
		if (instance == null) instance = new Weibo();
		return instance;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** The user JSON {id, screen_name, profile_image_url} for params' uid or screen_name. */
	public String request(Context context, String url, WeiboParameters params, String method, String token) throws Exception {
		String uid = params.getValue("uid");
		String name = params.getValue("screen_name");
		if (uid == null) uid = name == null ? "0" : String.valueOf(name.hashCode() & 0x7fffffffL);
		if (name == null) name = "微博用户" + uid;
		JSONObject user = new JSONObject();
		user.put("id", uid.matches("\\d{1,18}") ? (Object) Long.parseLong(uid) : uid);
		user.put("screen_name", name);
		user.put("profile_image_url", "http://img.ulike.example:7890/weibo/" + uid + ".png");
		return user.toString();
	}
}
