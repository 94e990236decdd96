/*
 * Binds download records to list rows, showing the receiver's avatar or an upload progress area,
 * the book's size, its name split into base and extension, and either an action button or a star
 * rating chosen from the record's status. Rows are recycled through a view holder. Each record is
 * handed the progress bar and text of the row now showing it, so code holding the record can reach
 * those views, and a recycled row's previous record loses them. Click and touch listeners come
 * from outside and are reattached on every bind, with the record as the view tag.
 */
package com.veltenia.ulike.book.ui;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.veltenia.ulike.R;
import com.veltenia.ulike.base.BaseListAdapter;
import com.veltenia.ulike.book.BookStatus;
import com.veltenia.ulike.book.request.Book;
import com.veltenia.ulike.book.request.BookDownloadListRequest;
import com.veltenia.ulike.book.request.BookDownloadListRequest.Result;
import com.veltenia.ulike.search.BookSearchListAdapter;
import com.squareup.picasso.Picasso;

public class BookDownloadListAdapter extends BaseListAdapter<BookDownloadListRequest.Result> {
	/**
	 * Shared by every row's action button and rating bar; a row picks up a newly set listener only
	 * when it is next bound, since getView reapplies it each time.
	 */
	private OnClickListener onClickListener;
	private OnTouchListener onTouchListener;
	
	public BookDownloadListAdapter(Context context) {
		super(context);
	}

	/**
	 * Appends every name followed by a space, so the result keeps a trailing space: names "a" and
	 * "b.txt" give "a b.txt ". A null book or null name list gives an empty string.
	 */
	public static String bookName(Book book) {
		StringBuilder nameBuilder = new StringBuilder();
		if (book != null && book.names != null) {
			for (String name : book.names) {
				nameBuilder.append(name).append(" ");
			}
		}
		return nameBuilder.toString();
	}
	
	/**
	 * Splits at the last dot and keeps the dot in the second part: "a b.txt " gives ("a b", ".txt
	 * "), and a name with no dot gives (name, ""). A null name throws.
	 */
	public static Pair<String, String> fileNameExtensionPair(String name) {
		int extensionIndex = name.lastIndexOf(".");
		return extensionIndex == -1 ? 
				new Pair<String, String>(name, "") : new Pair<String, String>(name.substring(0, extensionIndex),
						name.substring(extensionIndex));
	}
	
	/**
	 * Caches a row's views so they are looked up once per inflated row; result is the record the
	 * row currently shows, needed to clear that record's progress references when the row is
	 * reused.
	 */
	private static class ViewHolder {
        ImageView avatar;
        View userContainer;
        View downloadContainer;
        ProgressBar progressBar;
        TextView progressText;
        TextView uploader;
        TextView sender;
        TextView size;
        TextView date;
        TextView name;
        TextView ext;
        Button actionBtn;
        RatingBar ratingBar;
        Result result;
    }
	
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	
	public void setOnTouchListener(OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Result result = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_book_download, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.userContainer = convertView.findViewById(R.id.user_container);
			holder.downloadContainer = convertView.findViewById(R.id.download_container);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
			holder.uploader = (TextView) convertView.findViewById(R.id.uploader);
			holder.progressText = (TextView) convertView.findViewById(R.id.progress_text);
			holder.sender = (TextView) convertView.findViewById(R.id.sender);
			holder.size = (TextView) convertView.findViewById(R.id.size);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.ext = (TextView) convertView.findViewById(R.id.ext);
			holder.actionBtn = (Button) convertView.findViewById(R.id.action);
			holder.ratingBar = (RatingBar) convertView.findViewById(R.id.rating_star);
			// A freshly inflated row has no earlier record to detach; the new record is linked to
			// the progress views just below.
			holder.result = result;
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
			// Detach the recycled row's progress views from its previous item
			holder.result.progressBar = null;
			holder.result.progressText = null;
			holder.result = result;
			holder.result.progressBar = holder.progressBar;
			holder.result.progressText = holder.progressText;
		}
		
		BookStatus status = BookStatus.parse(result.status);
		// Progress is written as percentage text, so 40 shows as "40%", even while the progress
		// area is hidden.
		holder.progressText.setText(result.progress + "%");
		result.progressBar = holder.progressBar;
		result.progressText = holder.progressText;
		boolean isDownloading = status == BookStatus.DOWNLOADING;
		
		if (result.recver != null && !TextUtils.isEmpty(result.recver.avatarUrl)) {
			Picasso.with(mContext).load(result.recver.avatarUrl)
				.fit().centerCrop().into(holder.avatar);
		}else {
			Picasso.with(mContext).cancelRequest(holder.avatar);
			holder.avatar.setImageResource(R.drawable.ic_user);
		}
		// INVISIBLE rather than GONE keeps the hidden container's space in the layout when the row
		// swaps between progress and user info.
		holder.downloadContainer.setVisibility(isDownloading ? View.VISIBLE : View.INVISIBLE);
		holder.userContainer.setVisibility(isDownloading ? View.INVISIBLE : View.VISIBLE);
		// A missing receiver shows the literal text "null" in both the sender and uploader labels.
		String sender = result.recver == null ? "null" : result.recver.nickname;
		holder.sender.setText(sender);
		holder.uploader.setText(sender + "正在上传");
		// The size and unit pair fill a styled string resource, which is parsed as HTML before
		// display.
		Pair<String, String> sizePair = BookSearchListAdapter.humanReadableSizeUnitPair(result.book.size, true);
		String formattedSize = mContext.getString(R.string.styled_book_size, sizePair.first,
				sizePair.second);
		holder.size.setText(Html.fromHtml(formattedSize));
		
		String name = BookDownloadListAdapter.bookName(result.book);
		Pair<String, String> fileNameExt = BookDownloadListAdapter
				.fileNameExtensionPair(name);
		holder.name.setText(fileNameExt.first);
		holder.ext.setText(fileNameExt.second);
		Button actionBtn = holder.actionBtn;
		// The record as tag lets the shared click listener tell which row's button was pressed.
		actionBtn.setTag(result);
		actionBtn.setText(status.getDescription());
		actionBtn.setOnClickListener(onClickListener);
		
		holder.ratingBar.setOnTouchListener(onTouchListener);
		holder.ratingBar.setTag(result);
		
		// Only a COMMENT record with a stored review shows the stars in place of the button;
		// COMMENT without a review falls through to the orange button.
		if (status == BookStatus.COMMENT && result.myComment != null) {
			int star = result.myComment.star;
			holder.ratingBar.setVisibility(View.VISIBLE);
			holder.actionBtn.setVisibility(View.GONE);
			holder.ratingBar.setRating(star);
		}else {
			holder.ratingBar.setVisibility(View.GONE);
			holder.actionBtn.setVisibility(View.VISIBLE);
			// WAITING and DOWNLOADING share the gray style; every other status except COMMENT gets
			// green.
			if (status == BookStatus.WAITING) {
				actionBtn.setBackgroundResource(R.drawable.bg_cornered_gray);
				actionBtn.setTextColor(mContext.getResources().getColor(R.color.stroke_gray));
			}else if (status == BookStatus.DOWNLOADING) {
				actionBtn.setBackgroundResource(R.drawable.bg_cornered_gray);
				actionBtn.setTextColor(mContext.getResources().getColor(R.color.stroke_gray));
			}else if (status == BookStatus.COMMENT) {
				actionBtn.setBackgroundResource(R.drawable.bg_cornered_orange);
				actionBtn.setTextColor(mContext.getResources().getColor(R.color.stroke_orange));
			}else {
				actionBtn.setBackgroundResource(R.drawable.bg_cornered_green);
				actionBtn.setTextColor(mContext.getResources().getColor(R.color.stroke_green));
			}
		}
		return convertView;
	}

}
