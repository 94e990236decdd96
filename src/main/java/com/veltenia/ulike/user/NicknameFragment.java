/*
 * Dialog that registers this device under a nickname, guarded by an image verification code. Once
 * the activity is created, it restarts loader 0 to fetch a code image; it stores the returned id
 * in verificationCodeId and shows the bitmap. Tapping the image or the refresh label fetches a new
 * code. The done button checks that neither field is empty, then posts the nickname, the stored
 * id, the typed code and Config.deviceId. On success the nickname and the returned token go into
 * UserCenter, the dialog closes and the OnSignupListener is told. On failure the error is toasted
 * and a new code image is loaded for the next try.
 */
package com.veltenia.ulike.user;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.inject.Inject;
import com.veltenia.ulike.Config;
import com.veltenia.ulike.R;
import com.veltenia.ulike.Ulike;
import com.veltenia.ulike.base.RequestLoader;
import com.veltenia.ulike.base.VolleyRequest;

import roboguice.fragment.RoboDialogFragment;
import roboguice.util.Ln;

public class NicknameFragment extends RoboDialogFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Pair<String, Bitmap>> {

	@Inject private LayoutInflater layoutInflater;
	@Inject private UserCenter userCenter;
	
	private Button buttonCheckUsername;
	private EditText editTextNickname;
	private EditText editTextVerificationCode;
	private ImageView imageViewVerificationCode;
	private TextView textviewRefreshVerificationCode;
	
	private String verificationCodeId;
	
	private OnSignupListener listener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.NicknameDialogStyle);
		
		View view = layoutInflater.inflate(R.layout.layout_nickname, null, false);
		dialog.setContentView(view);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Widens the dialog to 94% of the screen width. On a 1080-pixel-wide screen that is
		// (int)(1080 × 0.94) = (int)1015.2 = 1015 pixels.
		int screenWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.94);
		lp.width = screenWidth;
		dialog.getWindow().setAttributes(lp);
		
		editTextNickname = (EditText) view.findViewById(R.id.nickname);
		imageViewVerificationCode = (ImageView) view.findViewById(R.id.image_verification_code);
		editTextVerificationCode = (EditText) view.findViewById(R.id.input_verification_code);
		buttonCheckUsername = (Button) view.findViewById(R.id.check_nickname);
		textviewRefreshVerificationCode = (TextView) view.findViewById(R.id.textview_refresh_verification_code);
		
		imageViewVerificationCode.setOnClickListener(this);
		textviewRefreshVerificationCode.setOnClickListener(this);
		view.findViewById(R.id.done).setOnClickListener(this);
		buttonCheckUsername.setOnClickListener(this);
		
		SpannableString spannableString = new SpannableString("\u6362\u4e00\u5f20");    
		// Underlines the whole label, from 0 to its length, so the refresh text looks like a link.
		spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
		textviewRefreshVerificationCode.setText(spannableString);
		
		return dialog;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first code image is requested only after onCreateDialog has looked up the views,
		// because onLoadFinished writes into imageViewVerificationCode.
		refreshVerificationCode();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.image_verification_code
			|| v.getId() == R.id.textview_refresh_verification_code) {
			refreshVerificationCode();
		}
		else if(v.getId() == R.id.done) {
			if(TextUtils.isEmpty(editTextNickname.getText().toString())) {
				editTextNickname.setError("nickname empty");
			}
			else if(TextUtils.isEmpty(editTextVerificationCode.getText().toString())) {
				editTextVerificationCode.setError("code empty");
			}
			else {
				// Sends the id stored by the last finished load; it is still null if no image has
				// loaded yet.
				registerDevice(editTextNickname.getText().toString(), verificationCodeId, editTextVerificationCode.getText().toString());
			}
		}
		else if(v.getId() == R.id.check_nickname) {
		}
	}
	
	public void setOnSignupListener(OnSignupListener listener) {
		this.listener = listener;
	}
	
	private void refreshVerificationCode() {
		// restartLoader drops any earlier result, so each call fetches a fresh image and id
		// instead of redelivering the old one.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Pair<String, Bitmap>> onCreateLoader(int id, Bundle args) {
		GetImageVerificationCodeRequest request = new GetImageVerificationCodeRequest();
		return new RequestLoader<Pair<String, Bitmap>>(getActivity(), request);
	}

	@Override
	public void onLoadFinished(Loader<Pair<String, Bitmap>> loader, Pair<String, Bitmap> pair) {
		// The id is kept with the image it belongs to, because registerDevice sends it together
		// with the code the user read from that image.
		verificationCodeId = pair.first;
		imageViewVerificationCode.setImageBitmap(pair.second);
	}

	@Override
	public void onLoaderReset(Loader<Pair<String, Bitmap>> loader) {
	}
	
	private void onSignup() {
		// Dismisses first and notifies after, so the listener runs with the dialog already
		// closing.
		dismiss();
		if(listener != null) {
			listener.onSignup();
		}
	}

	public static interface OnSignupListener {
		public void onSignup();
	}
	
	/**
	 * nickname is final so the success callback can store it once the server answers.
	 */
	public void registerDevice(final String nickname, String verificationCodeId, String verificationCode) {
		RegisterDeviceRequest request = new RegisterDeviceRequest(nickname, verificationCodeId, verificationCode, Config.deviceId, new VolleyRequest.Callbacks<String>() {
			@Override
			public void onResponse(String result) {
				// The nickname and token are stored even when the fragment has been detached; only
				// the log, dismissal and listener call require an activity.
				userCenter.setNickname(nickname);
				userCenter.setToken(result);
				if(getActivity() != null) {
					Ln.d("registerDevice done:%s,%s", nickname, result);
					onSignup();
				}
			}
			
			@Override
			public void onError(VolleyError error) {
				if(getActivity() != null) {
					String message = error.getCause() == null ? error.getMessage() : error.getCause().getMessage();
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					// Every failure loads a new code image, so the next attempt uses a fresh id.
					refreshVerificationCode(); 
				}
			}
		});
		Ulike.getInstance().addToRequestQueue(request.createRequest());
	}
}
