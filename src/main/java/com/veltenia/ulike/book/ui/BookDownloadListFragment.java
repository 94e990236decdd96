/*
 * Shows the user's book download records as a paged, pull-to-refresh list and drives each record's
 * download, cancellation, opening, deletion and review. Records come from loader 0: the first
 * result creates the adapter, later results are appended, and a refresh empties the adapter before
 * reloading from offset 0. Downloads go through a worker fragment added without a view under the
 * tag "worker". Button clicks and rating-bar touches arrive with the record as the view tag;
 * status changes are made on the record itself, then the adapter is told to redraw.
 */
package com.veltenia.ulike.book.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.inject.Inject;
import com.veltenia.ulike.R;
import com.veltenia.ulike.Ulike;
import com.veltenia.ulike.base.RequestLoader;
import com.veltenia.ulike.base.VolleyRequest;
import com.veltenia.ulike.book.BookOpenHelper;
import com.veltenia.ulike.book.BookStatus;
import com.veltenia.ulike.book.BookStore;
import com.veltenia.ulike.book.LocalBook;
import com.veltenia.ulike.book.request.BookDownloadListRequest;
import com.veltenia.ulike.book.request.BookDownloadListRequest.Result;
import com.veltenia.ulike.book.request.DeleteDownloadBookRequest;
import com.veltenia.ulike.download.BookDownloadTaskFragment;
import com.veltenia.ulike.download.BookDownloadTaskFragment.OnBookDownloadedListener;
import com.veltenia.ulike.review.BookReviewActivity;
import com.veltenia.ulike.review.Review;
import com.veltenia.ulike.user.UserCenter;

import java.util.List;

public class BookDownloadListFragment extends ListFragmentWithNotice 
	implements LoaderCallbacks<List<Result>>, OnClickListener, OnTouchListener,
				OnBookDownloadedListener {
	
	/**
	 * Request code for the review screen; onActivityResult acts only on results carrying it.
	 */
	public static final int REQUEST_REVIEW_BOOK = 1;
	private BookDownloadTaskFragment taskFragment;
	
	@Inject
    private UserCenter userCenter;
	
	@Inject
	private BookStore bookStore;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		FragmentManager fm = getFragmentManager();
        // Looking the worker up by tag first means a new one is added only when none exists in
        // this fragment manager.
        taskFragment = (BookDownloadTaskFragment) fm.findFragmentByTag("worker");
        
        if(taskFragment == null){
            taskFragment = new BookDownloadTaskFragment();
            // The target link gives the worker a reference back to this list fragment.
            taskFragment.setTargetFragment(this, 0);
            fm.beginTransaction()
            	.add(taskFragment, "worker")
            	.commit();
        }
		
		// Null arguments mean offset 0, the first page; restarting drops any earlier load with the
		// same id.
		getLoaderManager().restartLoader(0, null, this);
	}
	
	@Override
	public Loader<List<Result>> onCreateLoader(int id, Bundle args) {
		// Missing arguments, as on first load and refresh, start from offset 0.
		int offset = args == null ? 0 : args.getInt("offset");
		BookDownloadListRequest request = new BookDownloadListRequest(userCenter.getToken())
		.setOffset(offset);
		return new RequestLoader<List<Result>>(getActivity(), request);
	}
	
	@Override
	public void onLoadFinished(Loader<List<Result>> loader, List<Result> data) {
		mPullToRefreshLayout.setRefreshComplete();
		onDataLoaded();
		// When the loader has an exception, the notice stays as it was.
		if (loader instanceof RequestLoader) {
			Exception e = ((RequestLoader<?>) loader).getException();
			if(e == null){
				// The notice shows only when the page has records and the user has not closed it.
				noticeContainer.setVisibility(data == null || data.size() == 0 || closeManually 
						? View.GONE : View.VISIBLE);
				// The first successful load creates the adapter and wires this fragment as its
				// click and touch listener; later pages, and the first page after a refresh has
				// emptied the adapter, are appended to it.
				if (getListAdapter() == null) {
					BookDownloadListAdapter adapter = new BookDownloadListAdapter(getActivity());
					adapter.setOnClickListener(this);
					adapter.setOnTouchListener(this);
					adapter.setData(data);
					setListAdapter(adapter);
				}else {
					((BookDownloadListAdapter)getListAdapter()).appendData(data);
					setListShown(true);
				}
			}else if (getListAdapter() != null) {
				// A failed reload shows the list again, with the error.
				setListShown(true);
				Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	@Override
	public void onLoaderReset(Loader<List<Result>> loader) {
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Result result = (Result) getListView().getItemAtPosition(position);
		BookDetailActivity.startBookDetailActivity(getActivity(), result.book);
	}

	@Override
	public boolean onListItemLongClick(ListView l, View view, final int position, long id) {
		new AlertDialog.Builder(getActivity())
			.setMessage("确定删除这条记录？")
			.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The record is looked up only when the user confirms, using the position
					// captured at long-press time.
					Result result = ((BookDownloadListAdapter)getListAdapter()).getItem(position);
					DeleteDownloadBookRequest request = new DeleteDownloadBookRequest(
							result.id,
							userCenter.getToken(), new VolleyRequest.Callbacks<DeleteDownloadBookRequest.Result>() {
								public void onResponse(
										DeleteDownloadBookRequest.Result response) {
									Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
									// A successful delete reloads the whole list from the first
									// page rather than removing the row locally.
									refresh();
								}
								public void onError(VolleyError error) {
									// The failure toast is skipped once the fragment is no longer
									// attached to an activity.
									if (getActivity() != null) {
										Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
									}
								}
							});
					Ulike.getInstance().addToRequestQueue(request.createRequest());
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create().show();
		return true;
	}
	
	/**
	 * Finds the downloaded file by matching the record's MD5 against the locally stored books,
	 * taking the first match; an empty MD5, no stored books or no match shows a not-found toast
	 * instead.
	 */
	private void openBook(Result result) {
		String targetMd5 = result.book.md5;
		List<LocalBook> localBooks = bookStore.listBooks();
		String path = null;
		if(localBooks != null && !TextUtils.isEmpty(targetMd5)){
			for (LocalBook book : localBooks) {
				if(targetMd5.equals(book.getMd5())){
					path = book.getPath();
					break;
				}
			}
		}
		
		if (TextUtils.isEmpty(path)) {
			Toast.makeText(getActivity(), "书籍不存在", Toast.LENGTH_SHORT).show();
		}else {
			BookOpenHelper.openBook(getActivity(), path);
		}
	}

	@Override
	public void onClick(View v) {
		// DOWNLOADING goes back to DOWNLOAD with progress 0 and the task is cancelled; DOWNLOAD
		// becomes DOWNLOADING and the task starts; COMMENT opens the local file; any other status
		// does nothing. The status is changed on the record before the redraw so the button label
		// follows it.
		Result result = (Result) v.getTag();
		BookStatus status = BookStatus.parse(result.status);
		if (status == BookStatus.DOWNLOADING) {
			result.progress = 0;
			result.status = BookStatus.DOWNLOAD.getStatus();
			taskFragment.cancel(result);
			((BaseAdapter)getListAdapter()).notifyDataSetChanged();
		}else if (status == BookStatus.DOWNLOAD) {
			result.status = BookStatus.DOWNLOADING.getStatus();
			taskFragment.downloadBook(result);
			((BaseAdapter)getListAdapter()).notifyDataSetChanged();
		}else if (status == BookStatus.COMMENT) {
			openBook(result);
		}
	}
	
	/**
	 * Only redraws the rows from their records' current fields.
	 */
	@Override
	public void onBookDownloaded() {
		((BaseAdapter)getListAdapter()).notifyDataSetChanged();
	}
	

	@Override
	protected int getNotice() {
		return R.string.book_download_notice;
	}

	@Override
	protected void loadNextPage(int offset) {
		Bundle arguments = new Bundle();
		arguments.putInt("offset", offset);
		getLoaderManager().restartLoader(0, arguments, this);
	}

	@Override
	public void onRefreshStarted(View view) {
		super.onRefreshStarted(view);
		refresh();
	}
	
	/**
	 * Hiding the list and emptying the adapter before reloading makes the appended first page its
	 * only content.
	 */
	private void refresh() {
		if (getListAdapter() != null) {
			setListShown(false);
			((BookDownloadListAdapter)getListAdapter()).setData(null);
		}
		getLoaderManager().restartLoader(0, null, this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_REVIEW_BOOK && resultCode == Activity.RESULT_OK) {
			// Missing extras default to rating 0 and book id -1.
			final int rating = data.getIntExtra("rating", 0);
			long bookId = data.getLongExtra("bookId", -1);
			List<Result> resultList = ((BookDownloadListAdapter)getListAdapter()).getData();
			// Every record with the reviewed book's id gets the new star and COMMENT status, so
			// its row switches to the rating bar on the redraw.
			for (Result result : resultList) {
				if (result.book.id == bookId) {
					Review review = new Review();
					review.star = rating;
					result.myComment = review;
					result.status = BookStatus.COMMENT.getStatus();
				}
			}
			((BaseAdapter)getListAdapter()).notifyDataSetChanged();
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the finger-up event opens the review screen, and returning true consumes every
		// event, so the rating bar never changes its own stars by touch.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Result result = (Result) v.getTag();
			Intent intent = new Intent(getActivity(), BookReviewActivity.class);
			intent.putExtra("bookId", result.book.id);
			startActivityForResult(intent, REQUEST_REVIEW_BOOK);
		}
		return true;
	}
	
}
