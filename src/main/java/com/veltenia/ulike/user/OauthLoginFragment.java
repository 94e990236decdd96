/*
 * Runs a sign-in behind a progress dialog. Once attached, it starts Weibo authorization; when
 * Weibo returns a token, it saves that token in UserCenter and posts the uid and access token to
 * the app's server. A successful answer goes to UserCenter.login and the dialog closes. A failure
 * shows a toast with the error text and also closes the dialog, and cancelling the Weibo step
 * simply closes it. The dialog therefore stays up for the whole chain, from the Weibo screen to
 * the server's reply.
 */
package com.veltenia.ulike.user;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.inject.Inject;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.veltenia.ulike.Ulike;
import com.veltenia.ulike.base.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import roboguice.fragment.RoboDialogFragment;

/**
 * Signs in with Weibo, then logs in to the app with the Weibo account.
 */
public class OauthLoginFragment extends RoboDialogFragment implements WeiboAuthListener {
	private static final String TAG = "oauth_login";
	private static final String URL_PATH = "/needauth/device/login/weibo";

	@Inject
	private UserCenter userCenter;

	/**
	 * A fixed tag is used, so the dialog can be found again in the FragmentManager.
	 */
	public static void show(FragmentManager fm) {
		new OauthLoginFragment().show(fm, TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage("正在登录...");
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Authorization starts only on first creation; when the fragment is restored from saved
		// state, it is not started again.
		if (savedInstanceState == null) {
			new WeiboAuth(getActivity()).authorize(this);
		}
	}

	@Override
	public void onComplete(final Oauth2AccessToken token) {
		// The Weibo token is stored before the server call, so it stays saved even when the app
		// login later fails.
		userCenter.writeAccessToken(token);
		VolleyRequest<LoginResult> request = new VolleyRequest<LoginResult>(com.android.volley.Request.Method.POST,
				"http://api.server.example:7890" + URL_PATH, new VolleyRequest.Callbacks<LoginResult>() {
					@Override
					public void onResponse(LoginResult result) {
						userCenter.login(result);
						// The reply may arrive after the fragment has left its activity; the login
						// is still recorded, but the dismiss is skipped then.
						if (isAdded()) {
							dismissAllowingStateLoss();
						}
					}

					@Override
					public void onError(VolleyError error) {
						// With no activity left there is nowhere to show the toast, so both the
						// toast and the dismiss are skipped and the dialog is not closed here.
						if (getActivity() != null) {
							// When the error wraps another exception, that exception's message is
							// shown instead of the error's own.
							String message = error.getCause() == null ? error.getMessage() : error.getCause().getMessage();
							Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
							dismissAllowingStateLoss();
						}
					}
				}) {
			{
				// This initializer runs while the anonymous subclass is constructed, after the
				// VolleyRequest constructor, and adds the app token header only when one is
				// already stored.
				if (userCenter.getToken() != null) {
					headers.put("token", userCenter.getToken());
				}
			}

			@Override
			protected Map<String, String> postParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", token.getUid());
				params.put("access_token", token.getToken());
				return params;
			}
		};
		// createRequest turns the wrapper into the request object that the app's shared queue
		// runs.
		Ulike.getInstance().addToRequestQueue(request.createRequest());
	}

	@Override
	public void onCancel() {
		// Cancelling the Weibo step closes the dialog without any server call.
		dismissAllowingStateLoss();
	}
}
