// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.WeiboAuthListener (served by no registry).
package com.sina.weibo.sdk.auth;

public interface WeiboAuthListener {
	void onComplete(Oauth2AccessToken token);

	void onCancel();
}
