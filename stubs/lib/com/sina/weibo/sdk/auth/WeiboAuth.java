// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.WeiboAuth (served by no registry): signs in
// at once, without UI or network, as a stable per-device Weibo user with a fresh token for one day.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class WeiboAuth {
	private final Context context;

	public WeiboAuth(Context context) {
		this.context = context;
	}

	public void authorize(WeiboAuthListener listener) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String uid = "wb" + (androidId == null ? "0" : androidId);
		long expires = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
		// The real WeiboAuth signs the user in through a Weibo web dialog and reports the Weibo
		// account's uid, calling onCancel if the user backs out; this stub derives the uid from
		// ANDROID_ID and never calls onCancel.
		listener.onComplete(new Oauth2AccessToken(uid, UUID.randomUUID().toString(), expires));
	}
}
