/*
 * Lets the user edit their nickname and send the change to the server. The field is prefilled from
 * UserCenter. A click with a changed name disables both controls and restarts loader 0, whose
 * onCreateLoader builds an UpdateNicknameRequest from the current text and token. onLoadFinished
 * re-enables the controls and checks the exception stored on the RequestLoader. With no exception,
 * the new name is saved to UserCenter and the activity finishes with RESULT_OK; otherwise the
 * exception message is toasted and the user can try again.
 */
package com.veltenia.ulike.user;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.veltenia.ulike.R;
import com.veltenia.ulike.base.BaseActivity;
import com.veltenia.ulike.base.RequestLoader;

import roboguice.inject.InjectView;

public class ChangeNicknameActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<UpdateNicknameRequest.ChangeNicknameResult> {

	@Inject private UserCenter userCenter;
	@InjectView(R.id.nickname) private EditText nicknameEditText;
	@InjectView(R.id.change_nickname) private Button changeNicknameBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_nickname);
		changeNicknameBtn.setOnClickListener(this);
		
		nicknameEditText.setText(userCenter.getNickname());
		// Places the cursor after the prefilled text, so typing extends the current nickname.
		Selection.setSelection(nicknameEditText.getText(), nicknameEditText.length());
	}
	
	@Override
	public Loader<UpdateNicknameRequest.ChangeNicknameResult> onCreateLoader(int id, Bundle args) {
		// The field is read at the moment the loader is created, which is why onClick locks the
		// field before restarting the loader.
		UpdateNicknameRequest request = new UpdateNicknameRequest(nicknameEditText.getText().toString(), userCenter.getToken());
		return new RequestLoader<UpdateNicknameRequest.ChangeNicknameResult>(ChangeNicknameActivity.this, request);
	}

	@Override
	public void onLoadFinished(Loader<UpdateNicknameRequest.ChangeNicknameResult> loader, UpdateNicknameRequest.ChangeNicknameResult data) {
		changeNicknameBtn.setEnabled(true);
		nicknameEditText.setEnabled(true);
		// Success is judged only by the loader's exception, never by data; the cast relies on this
		// loader having come from onCreateLoader.
		Exception exception = ((RequestLoader<UpdateNicknameRequest.ChangeNicknameResult>)loader).getException();
		if(exception == null) {
			Toast.makeText(ChangeNicknameActivity.this, "\u6635\u79f0\u4fee\u6539\u6210\u529f", Toast.LENGTH_SHORT).show();
			// The field still holds the text that was sent, because editing was disabled for the
			// whole request and re-enabled only just above on the same thread.
			userCenter.changeNickname(nicknameEditText.getText().toString());
			setResult(RESULT_OK);
			finish();
		}
		else {
			Toast.makeText(ChangeNicknameActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onLoaderReset(Loader<UpdateNicknameRequest.ChangeNicknameResult> loader) {
	}

	@Override
	public void onClick(View view) {
		String nickname = nicknameEditText.getText().toString();
		// An unchanged name sends nothing. For example, if the field and the stored name are both
		// "Ann", the method returns with the controls still enabled.
		if(TextUtils.equals(nickname, userCenter.getNickname())) {
			return;
		}
		
		changeNicknameBtn.setEnabled(false);
		nicknameEditText.setEnabled(false);
		// restartLoader discards the previous loader, so every click builds a fresh request from
		// the current text.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

}
