/*
 * Profile tab that shows either a login prompt or the signed-in user's nickname and avatar, along
 * with entry points to the book lists and the account screen. It stays registered with UserCenter
 * for its whole life, so logins, logouts and avatar or nickname changes (which notify as logins)
 * redraw the profile. The book count and reminder flag are read from BookStore on every resume.
 */
package com.veltenia.ulike.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.veltenia.ulike.R;
import com.veltenia.ulike.base.BaseFragment;
import com.veltenia.ulike.book.BookStore;
import com.veltenia.ulike.book.LocalBook;
import com.veltenia.ulike.book.ui.BookDownloadListActivity;
import com.veltenia.ulike.book.ui.BookShareListActivity;
import com.veltenia.ulike.book.ui.MyBookListActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

import roboguice.inject.InjectView;

public class UserFragment extends BaseFragment implements View.OnClickListener {

	@Inject
	private UserCenter userCenter;
	@Inject
	private BookStore bookStore;

	@InjectView(R.id.login_container)
	private View loginContainer;
	@InjectView(R.id.user_container)
	private View userContainer;
	@InjectView(R.id.nickname)
	private TextView textViewNickname;
	@InjectView(R.id.avatar)
	private ImageView imageViewAvatar;
	@InjectView(R.id.my_book_count)
	private TextView textViewMyBookCount;
	@InjectView(R.id.my_book_reminder)
	private ImageView imageViewMyBookReminder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unregister in onDestroy, so the registration spans the fragment's whole
		// life.
		userCenter.register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		userCenter.unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_user, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.download_list).setOnClickListener(this);
		view.findViewById(R.id.share_list).setOnClickListener(this);
		view.findViewById(R.id.invite_code_list).setOnClickListener(this);
		view.findViewById(R.id.my_book_list).setOnClickListener(this);
		view.findViewById(R.id.login).setOnClickListener(this);
		userContainer.setOnClickListener(this);

		// Draws the current session state once the view exists; later changes arrive through
		// onLogin and onLogout.
		updateUserProfile();

		// The download and upload counters are always hidden on this screen.
		view.findViewById(R.id.download_count).setVisibility(View.GONE);
		view.findViewById(R.id.upload_count).setVisibility(View.GONE);
	}

	@Override
	public void onLogin() {
		super.onLogin();
		updateUserProfile();
	}

	@Override
	public void onLogout() {
		super.onLogout();
		updateUserProfile();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshed on each resume because the book list and the tips flag can change while other
		// activities are on top.
		imageViewMyBookReminder
				.setVisibility(bookStore.getMyBookTipsFlag() ? View.VISIBLE
						: View.GONE);

		List<LocalBook> myBooks = bookStore.listBooks();
		textViewMyBookCount.setText(String.valueOf(myBooks.size()));
	}

	/**
	 * The two containers are shown exclusively. When logged out, the nickname and avatar keep
	 * their last values inside the hidden container.
	 */
	private void updateUserProfile() {
		boolean isLogin = userCenter.isLogin();
		userContainer.setVisibility(isLogin ? View.VISIBLE : View.GONE);
		loginContainer.setVisibility(!isLogin ? View.VISIBLE : View.GONE);

		if (isLogin) {

			String nickname = userCenter.getNickname();
			textViewNickname.setText(nickname);
			String avatarUrl = userCenter.getAvatarUrl();
			// Without a stored avatar URL, the image view is left as it is.
			if (!TextUtils.isEmpty(avatarUrl)) {
				Picasso.with(getActivity()).load(avatarUrl).fit().centerCrop()
						.into(imageViewAvatar);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The download and share lists require a session, invite codes and my books open
		// regardless, and tapping the user area opens the account screen.
		if (v.getId() == R.id.download_list) {
			ensureLogin(BookDownloadListActivity.class);
		} else if (v.getId() == R.id.share_list) {
			ensureLogin(BookShareListActivity.class);
		} else if (v.getId() == R.id.invite_code_list) {
			startActivity(new Intent(getActivity(), InviteCodeListActivity.class));
		} else if (v.getId() == R.id.my_book_list) {
			startActivity(new Intent(getActivity(), MyBookListActivity.class));
		} else if (v.getId() == R.id.login) {
			OauthLoginFragment.show(getFragmentManager());
		} else if (v.getId() == R.id.user_container) {
			startActivity(new Intent(getActivity(), UserAdminActivity.class));
		}
	}

	/**
	 * Starts the given activity only when logged in; otherwise it opens the login dialog, and the
	 * activity is not opened after login completes.
	 */
	private void ensureLogin(Class clz) {
		if (userCenter.isLogin()) {
			startActivity(new Intent(getActivity(), clz));
		} else {
			OauthLoginFragment.show(getFragmentManager());
		}
	}

}
