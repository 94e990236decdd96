/*
 * Drives the exchange of books between devices on the test backend. owner registers a device that
 * reports its files and asker registers one that asks for each book; the tests then act as one
 * device or the other by swapping the user center's token, and they check the download list, the
 * share list and the two push services. A run suffix from nanoTime makes device ids, file names
 * and file contents unique for each test instance, so tests that share the backend do not collide.
 * The ListView helpers scroll a position into view before reading its row, because only laid-out
 * rows exist as child views, and ask and id read the backend's records to check the status each
 * step leaves.
 */
package com.veltenia.ulike.book;

import static com.veltenia.ulike.AppHarness.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.veltenia.ulike.AppHarness;
import com.veltenia.ulike.Config;
import com.veltenia.ulike.R;
import com.veltenia.ulike.Ulike;
import com.veltenia.ulike.base.VolleyRequest;
import com.veltenia.ulike.book.request.ApproveBookRequest;
import com.veltenia.ulike.book.request.BookShareListRequest;
import com.veltenia.ulike.book.request.UploadBookRequest;
import com.veltenia.ulike.book.request.UploadBooksSnapshotRequest;
import com.veltenia.ulike.book.service.DownloadBookService;
import com.veltenia.ulike.book.service.ShareBookService;
import com.veltenia.ulike.book.ui.BookDownloadListActivity;
import com.veltenia.ulike.book.ui.BookShareListActivity;
import com.veltenia.ulike.push.PushData;
import com.veltenia.ulike.review.AddBookReviewRequest;
import com.veltenia.ulike.review.BookReviewActivity;
import com.veltenia.ulike.search.FetchBookRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;
import me.pocai.util.Md5Util;
import roboguice.RoboGuice;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** One device asks for books that another owns and shares. */
@RunWith(RobolectricTestRunner.class)
public class BookExchangeTest {
	/**
	 * Base-36 nanoTime, appended to device ids, file names and file contents.
	 */
	private final String run = Long.toString(System.nanoTime(), 36);
	private Backend backend;
	private BookStore bookStore;

	@Before
	public void setUp() {
		backend = AppHarness.backend();
		// The app's BookStore; saveBooks replaces its list to set which books the current device
		// holds.
		bookStore = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(BookStore.class);
	}

	@Test
	public void downloadListDownloadsSharedBooks() throws Exception {
		List<LocalBook> books = new ArrayList<>();
		// Twenty-one books: the list loads 20 first and only scrolling to the end brings in the
		// 21st.
		for (int i = 0; i < 21; i++) {
			books.add(file("第" + i + "卷.txt"));
		}
		String a = owner("dl-a", books);
		String b = asker("dl-b", books);
		long bId = backend.device(b).id;
		AppHarness.userCenter().setToken(a);
		// The owner uploads and approves just books 18 to 20 for b, so only those have files to
		// download; the checks below show that positions 0, 1 and 2 hold books 20, 19 and 18.
		for (LocalBook book : books.subList(18, 21)) {
			new UploadBookRequest(book, a).execute();
			new ApproveBookRequest(id(book), bId, a).execute();
		}
		AppHarness.userCenter().setToken(b);
		// Empties b's local store, so the finished download becomes entry 0 of listBooks.
		bookStore.saveBooks(new ArrayList<LocalBook>());

		Activity activity = Robolectric.buildActivity(BookDownloadListActivity.class).setup().get();
		ListView list = list(activity);
		idleUntil(() -> list.getCount() == 20);
		// Position 19 is an unapproved book, so its button shows the waiting label.
		assertEquals("等待分享", button(list, 19).getText().toString());
		// Scrolling to the last loaded row is what loads the next page, awaited as 21 rows.
		scrollTo(list, 19);
		idleUntil(() -> list.getCount() == 21);

		// The notice is the first child of the pull layout's parent and hides itself when clicked.
		View notice = ((ViewGroup) pullLayout(list).getParent()).getChildAt(0);
		assertEquals(View.VISIBLE, notice.getVisibility());
		notice.performClick();
		assertEquals(View.GONE, notice.getVisibility());

		// Book 17 has no approved file, so a click leaves it waiting.
		button(list, 3).performClick();
		assertEquals("等待分享", button(list, 3).getText().toString());
		// The clicks run while the test holds the backend object's monitor, and the checks inside
		// expect both downloads to have started but not finished: row 0's progress has left 0% and
		// row 1 can still be cancelled.
		synchronized (backend) {
			button(list, 0).performClick();
			button(list, 1).performClick();
			TextView progress = (TextView) row(list, 0).findViewById(R.id.progress_text);
			idleUntil(() -> !"0%".equals(progress.getText().toString()));
			assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.download_container).getVisibility());
			assertEquals("取消", button(list, 1).getText().toString());
			// Cancelling puts row 1 back to the download label; its file is later checked not to
			// exist.
			button(list, 1).performClick();
			assertEquals("下载", button(list, 1).getText().toString());
		}
		// After the block, row 0 must finish: full progress, the file in BOOKS_DIR with the
		// owner's MD5, ask status 3, and the file first in the local store with the tips flag
		// raised.
		idleUntil(() -> "阅读".equals(button(list, 0).getText().toString()));
		assertEquals(100, ((ProgressBar) row(list, 0).findViewById(R.id.progress_bar)).getProgress());
		File got = new File(Config.BOOKS_DIR, books.get(20).getName());
		assertEquals("下载完毕: " + got.getPath(), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Config.BOOKS_DIR, books.get(19).getName()).exists());
		assertEquals(books.get(20).getMd5(), Md5Util.getMD5(got));
		assertEquals(3, ask(b, books.get(20)).status);
		assertEquals(got.getPath(), bookStore.listBooks().get(0).getPath());
		assertTrue(bookStore.getMyBookTipsFlag());
		// Clicking a finished row opens the file through an ACTION_VIEW intent started from the
		// application.
		button(list, 0).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(got.getPath(), open.getData().getPath());

		// b reviews book 20 with 3 stars, so after the reload row 0 shows its stars at that
		// rating.
		new AddBookReviewRequest(id(books.get(20)), "好看", 3, false, b).execute();
		Backend.Ask failing = ask(b, books.get(18));
		String key = failing.key;
		// Replacing the ask's key makes the row 2 download fail with the invalid-link toast; the
		// key is restored before the retry succeeds.
		failing.key = "gone";
		button(list, 2).performClick();
		idleUntil(() -> "出错了: 下载链接无效".equals(ShadowToast.getTextOfLatestToast()));
		failing.key = key;
		// The pull reloads only the first page, hence the wait for 20 rows.
		pull(list);
		idleUntil(() -> list.getCount() == 20 && stars(list).getVisibility() == View.VISIBLE);
		button(list, 2).performClick();
		idleUntil(() -> "阅读".equals(button(list, 2).getText().toString()));
		assertEquals(3, (int) stars(list).getRating());
		// A touch-up on the stars opens BookReviewActivity; its result is handed back through
		// receiveResult, after which the row shows the new rating of 5.
		stars(list).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		Intent reviewIntent = shadowOf(activity).getNextStartedActivity();
		Activity review = Robolectric.buildActivity(BookReviewActivity.class, reviewIntent).setup().get();
		((RatingBar) review.findViewById(R.id.rating_star)).setRating(5);
		((TextView) review.findViewById(R.id.comment)).setText("再读一遍");
		review.findViewById(R.id.review).performClick();
		idleUntil(review::isFinishing);
		shadowOf(activity).receiveResult(reviewIntent, Activity.RESULT_OK, shadowOf(review).getResultIntent());
		assertEquals(5, (int) stars(list).getRating());

		// Long-clicking row 1 and confirming deletes b's ask for book 19; the backend marks it
		// askerDeleted and the reloaded list has 20 rows.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && list.getCount() == 20);
		assertTrue(ask(b, books.get(19)).askerDeleted);
		failedReloadShowsListAndError(list);
	}

	@Test
	public void shareListSharesAsksOfOthers() throws Exception {
		// Both owners hold x and only a holds y, but a's local store keeps only x, so sharing y
		// from a must fail.
		LocalBook x = file("共享甲.txt"), y = file("共享乙.epub");
		String d = owner("sh-d", Arrays.asList(x));
		String a = owner("sh-a", Arrays.asList(x, y));
		String b = asker("sh-b", Arrays.asList(x, y));
		AppHarness.userCenter().setToken(a);
		bookStore.saveBooks(Arrays.asList(x));

		ListView list = list(Robolectric.buildActivity(BookShareListActivity.class).setup().get());
		// a sees b's two asks; the user label shows the asker's nickname.
		idleUntil(() -> list.getCount() == 2);
		assertEquals("求书sh-b", ((TextView) row(list, 1).findViewById(R.id.user)).getText().toString());
		BookShareListRequest.Result first = (BookShareListRequest.Result) list.getItemAtPosition(0);
		BookShareListRequest.Sender sender = first.sender;
		// One click runs with the sender cleared and one with it restored; only the toast that
		// follows is checked, which reports the book missing and leaves b's ask for y at status 1.
		first.sender = null;
		button(list, 0).performClick();
		first.sender = sender;
		button(list, 0).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("书籍不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ask(b, y).status);
		// Sharing x uploads the local bytes to the backend, moves b's ask to status 2 and turns
		// the button into the shared label.
		button(list, 1).performClick();
		idleUntil(() -> "已分享".equals(button(list, 1).getText().toString()));
		assertEquals("上传书籍成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getCount());
		assertEquals("共享", button(list, 0).getText().toString());
		assertArrayEquals(Files.readAllBytes(new File(x.getPath()).toPath()), backend.book(x.getMd5()).file);
		assertEquals(2, ask(b, x).status);

		// Acting as d, who also holds x, the ask that a already served shows as taken; deleting it
		// records d in the ask's ownersDeleted.
		AppHarness.userCenter().setToken(d);
		ListView other = list(Robolectric.buildActivity(BookShareListActivity.class).setup().get());
		idleUntil(() -> other.getCount() == 1);
		assertEquals("已被抢", button(other, 0).getText().toString());
		other.getOnItemLongClickListener().onItemLongClick(other, row(other, 0), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && other.getCount() == 0);
		assertTrue(ask(b, x).ownersDeleted.contains(backend.device(d).id));
		failedReloadShowsListAndError(other);
	}

	/** A pull whose reload fails shows the list again, with the error. */
	private static void failedReloadShowsListAndError(ListView list) {
		// Puts in a token the server rejects, so the reload fails with the login toast; the list
		// must stay shown, and the real token goes back so later steps still work.
		String token = AppHarness.userCenter().getToken();
		AppHarness.userCenter().setToken("expired");
		pull(list);
		idleUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(list.isShown());
		AppHarness.userCenter().setToken(token);
	}

	@Test
	public void pushedTasksShareAndDownload() throws Exception {
		LocalBook z = file("推送丙.txt");
		String a = owner("push-a", Arrays.asList(z));
		String b = asker("push-b", Arrays.asList(z));
		AppHarness.userCenter().setToken(a);
		// The PushData carries what both services read: book id, name, MD5, the asker's device id
		// and, for downloads, the ask's key.
		PushData push = new PushData();
		push.bookId = id(z);
		push.bookName = z.getName();
		push.md5 = z.getMd5();
		push.senderId = backend.device(b).id;
		// As owner a, ShareBookService uploads the file and moves b's ask to status 2.
		assertEquals("上传书籍成功！", run(ShareBookService.class, push));
		assertEquals(2, ask(b, z).status);

		AppHarness.userCenter().setToken(b);
		bookStore.saveBooks(new ArrayList<LocalBook>());
		// As b, with an empty store and the ask's key, DownloadBookService saves the file to
		// BOOKS_DIR and the store and sets status 3.
		push.bookDownloadKey = ask(b, z).key;
		File got = new File(Config.BOOKS_DIR, z.getName());
		assertEquals("下载完毕: " + got.getPath(), run(DownloadBookService.class, push));
		assertEquals(z.getMd5(), Md5Util.getMD5(got));
		assertEquals(got.getPath(), bookStore.listBooks().get(0).getPath());
		assertEquals(3, ask(b, z).status);
		push.bookName = "坏" + z.getName();
		// A wrong key gives the invalid-link toast and writes no file under the new name.
		push.bookDownloadKey = "wrong";
		assertEquals("出错了: 下载链接无效", run(DownloadBookService.class, push));
		assertFalse(new File(Config.BOOKS_DIR, push.bookName).exists());
		// A name containing ../ is refused before anything is written, so the store still holds
		// just the one download.
		push.bookName = "../" + z.getName();
		assertEquals("出错了: java.io.IOException: Invalid book name: ../" + z.getName(), run(DownloadBookService.class, push));
		assertEquals(1, bookStore.listBooks().size());
	}

	/** Starts the service with the pushed data and returns its toast. */
	private static String run(Class<? extends Service> service, PushData push) {
		// Clears earlier toasts so the wait below can only end on this service's toast.
		ShadowToast.reset();
		// startCommand passes flags 0 and start id 1.
		Robolectric.buildService(service, new Intent().putExtra("pushData", push)).create().startCommand(0, 1);
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** A book file of this device, under external storage. */
	private LocalBook file(String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "books/" + run + name);
		f.getParentFile().mkdirs();
		// Ten lines of the name plus the run suffix make each file, and so its MD5, unique per
		// book and per run.
		Files.write(f.toPath(), ("《" + name + "》" + run + "\n").repeat(10).getBytes(StandardCharsets.UTF_8));
		return new LocalBook(f.getName(), f.getPath(), Md5Util.getMD5(f), f.length(), BookExt.fromFileName(name).getExt());
	}

	/** Registers a device that holds the books and tells the server, as MainActivity does. */
	private String owner(String device, List<LocalBook> books) throws Exception {
		// The suffix keeps the device id unique per test instance; the snapshot lets the backend
		// know which device owns which MD5.
		String token = AppHarness.register(device + run, "书主" + device);
		bookStore.saveBooks(books);
		new UploadBooksSnapshotRequest(books, token).execute();
		return token;
	}

	/** Registers a device that asks for each book. */
	private String asker(String device, List<LocalBook> books) throws Exception {
		String token = AppHarness.register(device + run, "求书" + device);
		// A one-element array, because the anonymous callback cannot change a local variable; each
		// request waits until the count passes its value, so the asks are made one at a time in
		// list order.
		final int[] answered = {0};
		for (LocalBook book : books) {
			final int asked = answered[0];
			Ulike.getInstance().addToRequestQueue(new FetchBookRequest(id(book), token, new VolleyRequest.Callbacks<Integer>() {
				public void onResponse(Integer response) {
					answered[0]++;
				}

				public void onError(VolleyError error) {
					// A failed ask fails the test by throwing from the callback.
					throw new AssertionError(error);
				}
			}).createRequest());
			idleUntil(() -> answered[0] > asked);
		}
		return token;
	}

	private long id(LocalBook book) {
		return backend.book(book.getMd5()).id;
	}

	private Backend.Ask ask(String asker, LocalBook book) {
		for (Backend.Ask ask : backend.asks) {
			// Compares the asker's device by identity with backend.device(asker); returns null
			// when no ask matches.
			if (ask.asker == backend.device(asker) && ask.book.md5.equals(book.getMd5())) {
				return ask;
			}
		}
		return null;
	}

	private static ListView scrollTo(ListView list, int position) {
		// a layout first, so that a pending data change does not override the selection
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		list.setSelection(position);
		// A second idle lets the list lay out at the new selection before rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return list;
	}

	private static View row(ListView list, int position) {
		// Repeats the scroll until the row is a child; the child index is the position minus the
		// first visible position, so position 19 with 15 first visible is child 4.
		idleUntil(() -> scrollTo(list, position).getChildAt(position - list.getFirstVisiblePosition()) != null);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static Button button(ListView list, int position) {
		return (Button) row(list, position).findViewById(R.id.action);
	}

	private static RatingBar stars(ListView list) {
		return (RatingBar) row(list, 0).findViewById(R.id.rating_star);
	}

	private static void pull(ListView list) {
		// Starts from the top so the drag counts as a pull; down at y 10, move to 300 and up make
		// a 290-pixel drag.
		PullToRefreshLayout pull = pullLayout(scrollTo(list, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 300, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));
	}

	private static PullToRefreshLayout pullLayout(View view) {
		ViewParent parent = view.getParent();
		// Climbs parents until the PullToRefreshLayout; a view without one reaches a null parent
		// and throws NullPointerException.
		while (!(parent instanceof PullToRefreshLayout)) {
			parent = parent.getParent();
		}
		return (PullToRefreshLayout) parent;
	}
}
