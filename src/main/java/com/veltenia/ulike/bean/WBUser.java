/*
 * Weibo user read from Weibo's JSON keys and written back with the same keys, so toJson output can
 * go through parse again; AccountInfo stores it that way.
 */
package com.veltenia.ulike.bean;

import org.json.JSONException;
import org.json.JSONObject;

/** A Weibo user; imagedata is the avatar as Base64. */
public class WBUser {
	private String uid;
	private String screenname;
	private String image;
	private String imagedata;

	public static WBUser parse(String str) throws JSONException {
		JSONObject json = new JSONObject(str);
		WBUser user = new WBUser();
		user.uid = json.getString("id");
		user.screenname = json.optString("screen_name");
		user.image = json.optString("profile_image_url");
		// The null fallback keeps a missing avatar absent, where plain optString would give an
		// empty string.
		user.imagedata = json.optString("imagedata", null);
		return user;
	}

	public String toJson() throws JSONException {
		// JSONObject.put with a null value removes the key, so an absent imagedata is left out.
		return new JSONObject().put("id", uid).put("screen_name", screenname).put("profile_image_url", image)
				.put("imagedata", imagedata).toString();
	}

	public String getUid() {
		return uid;
	}

	public String getScreenname() {
		return screenname;
	}

	public String getImage() {
		return image;
	}

	public void setImagedata(String imagedata) {
		this.imagedata = imagedata;
	}
}
