/*
 * Entry screen that makes a user pick a nickname and solve an image verification code. If
 * UserCenter already holds a nickname, it only forwards to MainActivity. Otherwise loader 0
 * fetches an (id, bitmap) pair through RequestLoader; the id is kept for submission, and tapping
 * the image fetches a new one. Done checks that both fields are filled, then hands off to a
 * retained TaskFragment. That fragment queues a RegisterDeviceRequest on Ulike's request queue,
 * stores the nickname and token on success and opens MainActivity, or toasts the error.
 */
package com.veltenia.ulike;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.inject.Inject;
import com.veltenia.ulike.base.BaseActivity;
import com.veltenia.ulike.base.BaseFragment;
import com.veltenia.ulike.base.RequestLoader;
import com.veltenia.ulike.base.VolleyRequest;
import com.veltenia.ulike.user.GetImageVerificationCodeRequest;
import com.veltenia.ulike.user.RegisterDeviceRequest;
import com.veltenia.ulike.user.UserCenter;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class NicknameActivity extends BaseActivity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Pair<String, Bitmap>> {
	/**
	 * This tag is how a recreated activity finds the fragment that was already retained, instead
	 * of adding a second one.
	 */
	private final static String TAG_TASK_FRAGMENT = "task_fragment";

	@InjectView(R.id.nickname)
	private EditText editTextNickname;
	@InjectView(R.id.input_verification_code)
	private EditText editTextVerificationCode;
	@InjectView(R.id.image_verification_code)
	private ImageView imageViewVerificationCode;

	private TaskFragment taskFragment;
	@Inject
	private UserCenter userCenter;
	/**
	 * Null until the loader first delivers, so a submit before the image loads passes null as the
	 * code id.
	 */
	private String verificationCodeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With a stored nickname, the layout is never set and no listeners are attached; only
		// MainActivity is started, and this activity finishes so back does not return to it.
		if (!TextUtils.isEmpty(userCenter.getNickname())) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else {
			setContentView(R.layout.activity_nickname);

			imageViewVerificationCode.setOnClickListener(this);
			findViewById(R.id.done).setOnClickListener(this);

			FragmentManager fm = getSupportFragmentManager();
			taskFragment = (TaskFragment) fm.findFragmentByTag(TAG_TASK_FRAGMENT);
			// Only on a first creation; after a configuration change, the retained fragment is
			// found by its tag.
			if (taskFragment == null) {
				taskFragment = new TaskFragment();
				fm.beginTransaction().add(taskFragment, TAG_TASK_FRAGMENT).commit();
			}
			// initLoader reuses an existing loader and its result after recreation, so rotating
			// does not fetch a new code.
			getSupportLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.image_verification_code) {
			// restartLoader discards the old loader and runs onCreateLoader again, giving a fresh
			// image and a fresh id.
			getSupportLoaderManager().restartLoader(0, null, this);
		} else if (v.getId() == R.id.done) {
			// The checks run in order, so only the first empty field gets an error mark.
			if (TextUtils.isEmpty(editTextNickname.getText().toString())) {
				editTextNickname.setError("nickname empty");
			} else if (TextUtils.isEmpty(editTextVerificationCode.getText().toString())) {
				editTextVerificationCode.setError("code empty");
			} else {
				taskFragment.registerDevice(editTextNickname.getText().toString(), verificationCodeId,
						editTextVerificationCode.getText().toString());
			}
		}
	}

	@Override
	public Loader<Pair<String, Bitmap>> onCreateLoader(int id, Bundle args) {
		GetImageVerificationCodeRequest request = new GetImageVerificationCodeRequest();
		return new RequestLoader<Pair<String, Bitmap>>(this, request);
	}

	@Override
	public void onLoadFinished(Loader<Pair<String, Bitmap>> loader, Pair<String, Bitmap> data) {
		// The id has to match the image shown, because it is sent with the typed code in
		// registerDevice.
		verificationCodeId = data.first;
		imageViewVerificationCode.setImageBitmap(data.second);
	}

	@Override
	public void onLoaderReset(Loader<Pair<String, Bitmap>> loader) {
	}

	/**
	 * Being static, it holds no implicit reference to the activity, and getActivity is read fresh
	 * in each callback.
	 */
	public static class TaskFragment extends BaseFragment {
		@Inject
		private UserCenter userCenter;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The instance survives activity recreation, so a reply that lands during a rotation
			// still reaches the callbacks below.
			setRetainInstance(true);
		}

		public void registerDevice(final String nickname, String verificationCodeId, String verificationCode) {
			RegisterDeviceRequest request = new RegisterDeviceRequest(nickname, verificationCodeId, verificationCode,
					Config.deviceId, new VolleyRequest.Callbacks<String>() {
						@Override
						public void onResponse(String token) {
							// Nickname and token are stored before the activity check, so a
							// successful registration is kept even if no activity is attached.
							userCenter.setNickname(nickname);
							userCenter.setToken(token);
							if (getActivity() != null) {
								Ln.d("registerDevice done:%s,%s", nickname, token);
								startActivity(new Intent(getActivity(), MainActivity.class));
							}
						}

						@Override
						public void onError(VolleyError error) {
							if (getActivity() != null) {
								// Prefers the cause's message when the error wraps another
								// exception.
								String s = error.getCause() == null ? error.getMessage() : error.getCause()
										.getMessage();
								Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
							}
						}
					});
			Ulike.getInstance().addToRequestQueue(request.createRequest());
		}

	}

}
