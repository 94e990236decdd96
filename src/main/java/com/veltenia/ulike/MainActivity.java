/*
 * Builds a two-tab screen in code and, on creation, starts a storage scan whose completion arrives
 * in complete(). complete() reads the scan's JSON from the Scan singleton rather than from its
 * result argument. It merges new entries into the list BookStore already holds, saves the merged
 * list and then, only when a user token exists, posts the whole list on a thread-pool task. Errors
 * in either stage are logged and swallowed, so a failed merge leaves the stored list unchanged.
 */
package com.veltenia.ulike;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ConcurrentTask;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.inject.Inject;
import com.veltenia.ulike.async.AsyncScan;
import com.veltenia.ulike.async.IAsyncTask;
import com.veltenia.ulike.base.BaseActivity;
import com.veltenia.ulike.book.BookExt;
import com.veltenia.ulike.book.BookStore;
import com.veltenia.ulike.book.LocalBook;
import com.veltenia.ulike.book.request.UploadBooksSnapshotRequest;
import com.veltenia.ulike.model.Scan;
import com.veltenia.ulike.more.AboutUsActivity;
import com.veltenia.ulike.search.BookSearchFragment;
import com.veltenia.ulike.user.UserCenter;
import com.veltenia.ulike.user.UserFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import roboguice.util.Ln;

/**
 * The search and user tabs. On create, a silent scan finds the books on external storage; they go
 * into BookStore and, with a token, to the server.
 */
public class MainActivity extends BaseActivity implements IAsyncTask {
	@Inject
	private BookStore bookStore;
	@Inject
	private UserCenter userCenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentTabHost tabHost = new FragmentTabHost(this);
		setContentView(tabHost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		tabHost.addTab(tabHost.newTabSpec("search").setIndicator("搜索"), BookSearchFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("user").setIndicator("我的"), UserFragment.class, null);

		// This activity implements IAsyncTask and is handed to the scan, which is how complete()
		// and onError() get called.
		new AsyncScan(this, this, 0, true).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("关于我们");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, AboutUsActivity.class));
		return true;
	}

	@Override
	public void complete(int cmdid, Object result) {
		// cmdid and result are ignored; the Scan singleton is expected to hold a "data" array of
		// objects with name, path, md5 and size.
		try {
			JSONArray array = Scan.getInstance().getData().getJSONArray("data");
			List<LocalBook> books = bookStore.listBooks();
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				String name = json.getString("name");
				LocalBook book = new LocalBook(name, json.getString("path"), json.getString("md5"),
						json.getLong("size"), BookExt.fromFileName(name).getExt());
				// contains() uses LocalBook.equals over all five fields, so a file whose size or
				// md5 changed is added beside its old entry rather than replacing it, and entries
				// for files no longer found are kept.
				if (!books.contains(book)) {
					books.add(book);
				}
			}
			bookStore.saveBooks(books);
			uploadBooksSnapshot(books);
		} catch (Exception e) {
			// A missing key or malformed JSON stops the loop before saveBooks, so nothing from
			// this scan is stored or uploaded.
			Ln.e(e);
		}
	}

	private void uploadBooksSnapshot(List<LocalBook> books) {
		final String token = userCenter.getToken();
		// With no token, or with nothing to send, no request is made.
		if (TextUtils.isEmpty(token) || books.isEmpty()) {
			return;
		}
		final UploadBooksSnapshotRequest request = new UploadBooksSnapshotRequest(books, token);
		// Request.execute blocks on HTTP, so it runs off the main thread; its result is discarded
		// and failures are only logged.
		new ConcurrentTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					request.execute();
				} catch (Exception e) {
					Ln.e(e);
				}
				return null;
			}
		}.exe();
	}

	/**
	 * Scan failures are ignored; the stored list stays as it was.
	 */
	@Override
	public void onError(int cmdid, String message) {
	}
}
