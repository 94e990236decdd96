/*
 * Binds book share records to list rows: the sender's avatar and nickname, the size, the name
 * split into base and extension, and an action button whose label and color come from the record's
 * status and igive flag. Views are looked up again on every bind, and the record is stored as the
 * button's tag for the shared click listener.
 */
package com.veltenia.ulike.book.ui;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltenia.ulike.R;
import com.veltenia.ulike.base.BaseListAdapter;
import com.veltenia.ulike.book.request.BookShareListRequest;
import com.veltenia.ulike.book.request.BookShareListRequest.Result;
import com.veltenia.ulike.search.BookSearchListAdapter;
import com.squareup.picasso.Picasso;

public class BookShareListAdapter extends BaseListAdapter<BookShareListRequest.Result> {
	
	private OnClickListener onClickListener;
	
	public BookShareListAdapter(Context context) {
		super(context);
	}
	
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_book_share, parent, false);
		}
		Result result = getItem(position);
		ImageView avatarImg = (ImageView) convertView.findViewById(R.id.avatar);
		// Without an avatar URL, any pending load into this reused view is cancelled before the
		// placeholder is set, so an older image can't land on it later.
		if (result.sender != null && !TextUtils.isEmpty(result.sender.avatarUrl)) {
			Picasso.with(mContext).load(result.sender.avatarUrl)
				.fit().centerCrop().into(avatarImg);
		}else {
			Picasso.with(mContext).cancelRequest(avatarImg);
			avatarImg.setImageResource(R.drawable.ic_user);
		}
		// A missing sender shows the literal text "null".
		if (result.sender != null) {
			((TextView) convertView.findViewById(R.id.user)).setText(result.sender.nickname);
		}else {
			((TextView) convertView.findViewById(R.id.user)).setText("null");
		}
		Pair<String, String> sizePair = BookSearchListAdapter.humanReadableSizeUnitPair(result.book.size, true);
		String formattedSize = mContext.getString(R.string.styled_book_size, sizePair.first,
				sizePair.second);
		((TextView) convertView.findViewById(R.id.size)).setText(Html.fromHtml(formattedSize));
		
		// Reuses the download adapter's helpers, so names are joined and split the same way in
		// both lists.
		String name = BookDownloadListAdapter.bookName(result.book);
		Pair<String, String> fileNameExt = BookDownloadListAdapter
				.fileNameExtensionPair(name);
		((TextView) convertView.findViewById(R.id.name)).setText(fileNameExt.first);
		((TextView) convertView.findViewById(R.id.ext)).setText(fileNameExt.second);
		
		Button actionBtn = (Button) convertView.findViewById(R.id.action);
		actionBtn.setTag(result);
		actionBtn.setOnClickListener(onClickListener);
		// Status 1 gets the green "共享" button; any other value is gray, labelled "已分享" when igive
		// is true and "已被抢" otherwise.
		if (result.status == 1) {
			actionBtn.setBackgroundResource(R.drawable.bg_cornered_green);
			actionBtn.setTextColor(mContext.getResources().getColor(R.color.stroke_green));
			actionBtn.setText("共享");
		}else {
			if (result.igive) {
				actionBtn.setText("已分享");
			}else {
				actionBtn.setText("已被抢");
			}
			actionBtn.setBackgroundResource(R.drawable.bg_cornered_gray);
			actionBtn.setTextColor(mContext.getResources().getColor(R.color.stroke_gray));
		}
		return convertView;
	}
}
