/*
 * Drives the search, ask, detail, search-progress and review screens end to end under Robolectric
 * against the shared backend. Each test first registers owner devices and uploads their book lists
 * with own, then registers the reading device; the last registration therefore decides which token
 * UserCenter holds for the app. Screens are launched directly or followed through next. Every wait
 * goes through idleUntil, because replies arrive from Volley threads. Book keys come from md5, so
 * tests can look up records in the backend by file name.
 */
package com.veltenia.ulike;

import static com.veltenia.ulike.AppHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.veltenia.ulike.book.BookExt;
import com.veltenia.ulike.book.BookStore;
import com.veltenia.ulike.book.LocalBook;
import com.veltenia.ulike.book.request.Book;
import com.veltenia.ulike.book.request.BookDetailRequest;
import com.veltenia.ulike.book.request.UploadBookRequest;
import com.veltenia.ulike.book.request.UploadBooksSnapshotRequest;
import com.veltenia.ulike.book.ui.BookDetailActivity;
import com.veltenia.ulike.book.ui.BookDownloadListActivity;
import com.veltenia.ulike.book.ui.BookPreviewActivity;
import com.veltenia.ulike.book.ui.SearchProgressActivity;
import com.veltenia.ulike.recommendation.BookRecommendationsRequest;
import com.veltenia.ulike.review.AddBookReviewRequest;
import com.veltenia.ulike.review.BookReviewActivity;
import com.veltenia.ulike.search.BookSearchFragment;
import com.veltenia.ulike.search.BookSearchListFragmentV2;
import com.veltenia.ulike.search.SearchResultKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import roboguice.RoboGuice;

/** Search, ask, detail, search progress and review. */
@RunWith(RobolectricTestRunner.class)
public class BookSearchTest {
	/**
	 * Calling backend() here also points the proxy at the backend of the current Robolectric
	 * sandbox for every test instance.
	 */
	private final Backend backend = AppHarness.backend();

	/**
	 * The same name always gives the same key, so owners uploading an equal name count as owners
	 * of one book record, and tests find that record with backend.book(md5(name)).
	 */
	private static String md5(String name) {
		return "md5-" + Integer.toHexString(name.hashCode());
	}

	/** Registers an owner device whose book list holds these names. */
	private static void own(String device, String... names) throws Exception {
		String token = AppHarness.register(device, device);
		List<LocalBook> books = new ArrayList<>();
		for (String name : names) {
			// Each entry gets size 4096, a path under /sdcard and the extension code BookExt
			// derives from the name; the snapshot is then uploaded with this owner's token.
			books.add(new LocalBook(name, "/sdcard/" + name, md5(name), 4096, BookExt.fromFileName(name).getExt()));
		}
		new UploadBooksSnapshotRequest(books, token).execute();
	}

	private static MainActivity launch() throws Exception {
		MainActivityTest.freshScan();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static BookSearchListFragmentV2 results(MainActivity activity) {
		// The result list is a child fragment of the search fragment, found by its container id.
		return (BookSearchListFragmentV2) activity.getSupportFragmentManager().findFragmentByTag("search")
				.getChildFragmentManager().findFragmentById(R.id.fragment_search_result);
	}

	/** Waits for the shown result and answers its groups by key. */
	private static Map<String, List<Book>> shown(MainActivity activity) {
		// Both conditions are needed: the list must be on screen and its adapter set before the
		// groups can be read.
		idleUntil(() -> results(activity).getListView().isShown() && results(activity).getListAdapter() != null);
		Map<String, List<Book>> groups = new HashMap<>();
		for (Pair<SearchResultKey, List<Book>> group : results(activity).getListAdapter().getData()) {
			// Groups are keyed by the shared name without extension; for example, 活着寻书甲 covers
			// both the .txt and the .epub.
			groups.put(group.first.key, group.second);
		}
		return groups;
	}

	private static View child(ExpandableListView list, int group) {
		list.expandGroup(group);
		// Expanding adds the group's child rows, so the child count must exceed group + 1 before
		// the first child exists; for group 0, at least 2 views must be present.
		idleUntil(() -> list.getChildCount() > group + 1);
		// Converts the packed group/child position to a flat index, then subtracts the first
		// visible position, because getChildAt counts only views on screen.
		return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)) - list.getFirstVisiblePosition());
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Activities started from callbacks appear later, so this waits for the start, checks the
		// target class, then builds that activity with the same intent.
		idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void searchesByTextTagAndHintWithCovers() throws Exception {
		// Two owners share 活着寻书甲.txt and one of them also has the .epub, so that group has two
		// books and three ownerships, while 围城寻书甲 has one.
		own("owner-search-1", "活着寻书甲.txt", "活着寻书甲.epub", "围城寻书甲.txt");
		own("owner-search-2", "活着寻书甲.txt");
		AppHarness.register("device-search", "读者甲");
		MainActivity activity = launch();
		((EditText) activity.findViewById(R.id.edit_text_search)).setText("寻书甲");
		activity.findViewById(R.id.btn_search).performClick();
		Map<String, List<Book>> groups = shown(activity);
		assertEquals(2, groups.size());
		assertEquals(2, groups.get("活着寻书甲").size());
		ExpandableListView list = results(activity).getListView();
		idleUntil(() -> list.getChildCount() == 2);
		List<String> descs = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			descs.add(((TextView) list.getChildAt(i).findViewById(R.id.group_desc)).getText().toString());
		}
		// The group descriptions show 3 and 1 owners, matching the ownerships above; the row order
		// is not fixed, hence containsAll.
		assertTrue(descs.containsAll(Arrays.asList("3人拥有 · 0次下载", "1人拥有 · 0次下载")));
		String cover = "http://img.ulike.example:7890/douban/s3.png";
		// Covers are assigned in the background after the search, so the test polls the backend's
		// records before comparing them with the shown book.
		idleUntil(() -> cover.equals(backend.book(md5("围城寻书甲.txt")).coverUrl) && backend.book(md5("活着寻书甲.epub")).coverUrl != null);
		assertEquals(cover, groups.get("围城寻书甲").get(0).coverUrl);
		assertEquals("http://img.ulike.example:7890/douban/s2.png", backend.book(md5("活着寻书甲.epub")).coverUrl);

		// Launches are repeated until the store's hot words include the query, and the following
		// launch shows them as tags.
		launch();
		BookStore store = RoboGuice.getInjector(activity).getInstance(BookStore.class);
		idleUntil(() -> store.getHotSearchWords() != null && store.getHotSearchWords().contains("寻书甲"));
		MainActivity again = launch();
		ViewGroup tags = (ViewGroup) again.findViewById(R.id.hot_search);
		TextView tag = null;
		// Tags sit in rows of TextViews, and the loop keeps the matching one; if none matches, tag
		// stays null and the click throws.
		for (int i = 0; i < tags.getChildCount(); i++) {
			for (int j = 0; j < ((ViewGroup) tags.getChildAt(i)).getChildCount(); j++) {
				TextView view = (TextView) ((ViewGroup) tags.getChildAt(i)).getChildAt(j);
				tag = "寻书甲".equals(view.getText().toString()) ? view : tag;
			}
		}
		tag.performClick();
		// Tapping the tag searches the same word, so the same group keys come back.
		assertEquals(groups.keySet(), shown(again).keySet());

		EditText field = (EditText) again.findViewById(R.id.edit_text_search);
		field.setText("");
		// An empty field brings the hot search tags back into view.
		assertTrue(again.findViewById(R.id.hot_search_container).isShown());
		String hint = field.getHint().toString();
		assertTrue(store.getHotSearchWords().contains(hint));
		// Searching with an empty field uses the hint: it is copied into the field, and every
		// result key contains it.
		again.findViewById(R.id.btn_search).performClick();
		assertEquals(hint, field.getText().toString());
		Map<String, List<Book>> byHint = shown(again);
		assertFalse(byHint.isEmpty());
		for (String key : byHint.keySet()) {
			assertTrue(key.contains(hint));
		}
	}

	@Test
	public void asksOwnersFromResultAndDetail() throws Exception {
		own("owner-ask-1", "三体求书乙.txt");
		own("owner-ask-2", "三体求书乙.txt");
		AppHarness.register("device-ask", "读者乙");
		MainActivity activity = launch();
		((EditText) activity.findViewById(R.id.edit_text_search)).setText("求书乙");
		activity.findViewById(R.id.btn_search).performClick();
		shown(activity);
		ExpandableListView list = results(activity).getListView();
		View row = child(list, 0);
		// The first tap only completes a login, with a progress dialog up and no screen started.
		row.findViewById(R.id.ask).performClick();
		idleUntil(() -> AppHarness.userCenter().isLogin());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The second tap, now logged in, opens the search progress screen with the count of owners
		// asked, 2, and this book's id.
		row.findViewById(R.id.ask).performClick();
		SearchProgressActivity progress = next(activity, SearchProgressActivity.class);
		assertEquals("2个", ((TextView) progress.findViewById(R.id.num)).getText().toString());
		assertEquals(backend.book(md5("三体求书乙.txt")).id, progress.getIntent().getLongExtra("bookId", 0));
		// After asking, the row's ask button is disabled; child is looked up again because the row
		// view may have been rebuilt.
		idleUntil(() -> !child(list, 0).findViewById(R.id.ask).isEnabled());

		// Tapping the row opens the detail screen, whose ask button asks again and reports 2
		// owners as well.
		list.performItemClick(row, list.getPositionForView(row), 0);
		BookDetailActivity detail = next(activity, BookDetailActivity.class);
		detail.findViewById(R.id.ask_book).performClick();
		progress = next(detail, SearchProgressActivity.class);
		assertEquals("2个", ((TextView) progress.findViewById(R.id.num)).getText().toString());
		// The backend recorded the latest ask with both owners.
		assertEquals(2, backend.asks.get(backend.asks.size() - 1).owners.size());
	}

	@Test
	public void askFailingAfterTheScreenIsLeftIsDropped() throws Exception {
		AppHarness.register("device-ask-gone", "读者丁");
		// The book exists only in the app, with an id the backend never issued.
		Book gone = new Book();
		gone.id = 987654321L;
		gone.names = Arrays.asList("下架了.txt");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<BookDetailActivity> detail = Robolectric.buildActivity(BookDetailActivity.class,
				new Intent(main.get(), BookDetailActivity.class).putExtra("book", gone)).setup();
		// The first tap logs in, as in the other tests.
		detail.get().findViewById(R.id.ask_book).performClick();
		idleUntil(() -> AppHarness.userCenter().isLogin());
		List<String> failed = new ArrayList<>();
		// The block holds the backend's monitor while both asks are sent, a finish listener is
		// attached and both screens are destroyed, so the screens are gone by the time the
		// failures come back, which is the case under test.
		synchronized (backend) {
			((BookSearchFragment) main.get().getSupportFragmentManager().findFragmentByTag("search")).askBook(gone);
			detail.get().findViewById(R.id.ask_book).performClick();
			// The queue is a private field of Ulike, read by reflection so finished requests can
			// be counted.
			Field queue = Ulike.class.getDeclaredField("requestQueue");
			queue.setAccessible(true);
			((RequestQueue) queue.get(Ulike.getInstance())).addRequestFinishedListener(request -> failed.add(request.getUrl()));
			main.pause().stop().destroy();
			detail.pause().stop().destroy();
		}
		// Both requests finish, yet no toast appears, since the failures arrive for screens that
		// are already destroyed.
		idleUntil(() -> failed.size() == 2);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void detailShowsBookReviewsRecommendationsCoverAndPreview() throws Exception {
		String token = AppHarness.register("owner-detail", "书主丙");
		StringBuilder text = new StringBuilder();
		// Numbered chapter lines are appended until the text reaches 300 characters, more than the
		// 50- and 200-character cuts checked below.
		for (int i = 1; text.length() < 300; i++) {
			text.append("第").append(i).append("章 少安在黄土高原上劳作，日子一天天过去。");
		}
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "平凡的世界详情丙.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.toString().getBytes("UTF-8"));
		}
		// The file's real length is given as the book size.
		LocalBook local = new LocalBook(file.getName(), file.getPath(), md5(file.getName()), file.length(), 1);
		new UploadBooksSnapshotRequest(Arrays.asList(local), token).execute();
		// The snapshot registers the book, and UploadBookRequest returns the id that the detail
		// and review requests need.
		long id = new UploadBookRequest(local, token).execute().getId();
		// A second owner adds 围城详情丙, so a recommendation exists to tap later.
		own("owner-detail-2", "围城详情丙.txt");
		// A 4-star review by this owner, later shown as the rating and the first review.
		new AddBookReviewRequest(id, "写得真好，值得一读", 4, false, token).execute();
		AppHarness.register("device-detail", "读者丙");

		Book book = new BookDetailRequest(id).execute();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class).putExtra("book", book);
		BookDetailActivity activity = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
		assertEquals(4f, ((RatingBar) activity.findViewById(R.id.rating)).getRating(), 0);
		// Only this owner has the file, so the owner count is 1.
		assertEquals("拥有者：1人", ((TextView) activity.findViewById(R.id.book_owner_count)).getText().toString());
		idleUntil(() -> activity.findViewById(R.id.recommendation_container).isShown() && activity.findViewById(R.id.review_container).isShown());
		assertEquals("平凡的世界详情丙", ((TextView) activity.findViewById(R.id.name)).getText().toString());
		TextView summary = (TextView) activity.findViewById(R.id.summary);
		// The summary starts cut to 50 characters, and a tap widens it to 200.
		assertEquals(text.substring(0, 50), summary.getText().toString());
		summary.performClick();
		assertEquals(text.substring(0, 200), summary.getText().toString());
		ViewGroup reviews = (ViewGroup) activity.findViewById(R.id.review_list);
		assertEquals("书主丙", ((TextView) reviews.getChildAt(0).findViewById(R.id.reviewer)).getText().toString());
		assertEquals("写得真好，值得一读", ((TextView) reviews.getChildAt(0).findViewById(R.id.comment)).getText().toString());

		String cover = "http://img.ulike.example:7890/douban/s4.png";
		// The cover is assigned in the background, so the test waits on the backend record before
		// expecting the cover view.
		idleUntil(() -> cover.equals(backend.book(local.getMd5()).coverUrl));
		assertTrue(activity.findViewById(R.id.cover).isShown());

		activity.findViewById(R.id.preview).performClick();
		BookPreviewActivity preview = next(activity, BookPreviewActivity.class);
		// The preview receives the same 200-character text as an extra.
		assertEquals(text.substring(0, 200), preview.getIntent().getStringExtra("text"));

		// Asking first logs in, showing a progress dialog and starting no new screen.
		activity.findViewById(R.id.ask_book).performClick();
		idleUntil(() -> AppHarness.userCenter().isLogin());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertNull(shadowOf(activity).getNextStartedActivity());

		ViewGroup recommendations = (ViewGroup) activity.findViewById(R.id.recommendation_list);
		// Tapping the 围城详情丙 recommendation opens another detail screen, which then shows that
		// book's name.
		for (int i = 0; i < recommendations.getChildCount(); i++) {
			if ("围城详情丙".equals(((TextView) recommendations.getChildAt(i)).getText().toString())) {
				recommendations.getChildAt(i).performClick();
			}
		}
		BookDetailActivity other = next(activity, BookDetailActivity.class);
		idleUntil(() -> "围城详情丙".equals(((TextView) other.findViewById(R.id.name)).getText().toString()));
	}

	@Test
	public void progressCountsDownRecommendsAndLeadsToDownloads() throws Exception {
		// Five books by one owner give the recommendation request enough items for more than one
		// page.
		own("owner-progress", "进度丁一.txt", "进度丁二.txt", "进度丁三.txt", "进度丁四.txt", "进度丁五.txt");
		AppHarness.register("device-progress", "读者丁");
		long id = backend.book(md5("进度丁一.txt")).id;
		List<String> expected = new ArrayList<>();
		// The expected order is the recommendation request's own answer, keyed by each book's
		// first name.
		for (Book book : new BookRecommendationsRequest(id).execute()) {
			expected.add(book.names.get(0));
		}
		// num sets the shown owner count, here 3, and bookId names the book whose recommendations
		// are loaded.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchProgressActivity.class).putExtra("num", 3).putExtra("bookId", id);
		SearchProgressActivity activity = Robolectric.buildActivity(SearchProgressActivity.class, intent).setup().get();
		assertEquals("3个", ((TextView) activity.findViewById(R.id.num)).getText().toString());
		// Waits until the progress text reads 100%.
		idleUntil(() -> "100%".equals(((TextView) activity.findViewById(R.id.progress)).getText().toString()));

		GridView grid = (GridView) activity.findViewById(R.id.grid_view);
		SlidingDrawer drawer = (SlidingDrawer) activity.findViewById(R.id.sliding_drawer);
		idleUntil(() -> {
			// idle alone runs only work that is already due; advancing the clock by 50 ms each
			// round lets delayed steps, such as the drawer opening, run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return drawer.isOpened();
		});
		// One page shows 4 recommendations.
		assertEquals(4, grid.getAdapter().getCount());
		View change = activity.findViewById(R.id.change_recommendation);
		List<String> seen = new ArrayList<>();
		// Pages are collected until the change button hides; taken together, they must equal the
		// expected list in order, with nothing repeated or skipped.
		while (true) {
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				seen.add(((Book) grid.getAdapter().getItem(i)).names.get(0));
			}
			if (change.getVisibility() != View.VISIBLE) {
				break;
			}
			change.performClick();
		}
		assertEquals(expected, seen);

		// The approval broadcast raises a dialog whose show_result button closes it, opens the
		// download list and finishes this screen.
		activity.sendBroadcast(new Intent("com.imishu.net.intent.action.BOOK_APPROVED"));
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.show_result).performClick();
		assertFalse(dialog.isShowing());
		next(activity, BookDownloadListActivity.class);
		assertTrue(activity.isFinishing());

		// The screen's own show_result button also leads to the download list.
		activity.findViewById(R.id.show_result).performClick();
		assertEquals(BookDownloadListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reviewNeedsRatingAndCommentThenReturnsRating() throws Exception {
		own("owner-review", "评价戊.txt");
		AppHarness.register("device-review", "读者戊");
		long id = backend.book(md5("评价戊.txt")).id;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReviewActivity.class).putExtra("bookId", id);
		BookReviewActivity activity = Robolectric.buildActivity(BookReviewActivity.class, intent).setup().get();
		// Without a rating the first toast appears, and with a rating but no comment the second
		// one does; the review goes out only with both.
		activity.findViewById(R.id.review).performClick();
		assertEquals("请添加评分", ShadowToast.getTextOfLatestToast());
		((RatingBar) activity.findViewById(R.id.rating_star)).setRating(4);
		activity.findViewById(R.id.review).performClick();
		assertEquals("评价不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.comment)).setText("故事很动人");
		activity.findViewById(R.id.review).performClick();
		// Finishing returns RESULT_OK with rating 4 and the book id.
		idleUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra("rating", 0));
		assertEquals(id, shadowOf(activity).getResultIntent().getLongExtra("bookId", 0));
		// The backend stored the comment under this reader's nickname.
		Backend.Review review = backend.reviews.get(backend.reviews.size() - 1);
		assertEquals("故事很动人", review.comment);
		assertEquals("读者戊", review.author.nickname);
	}
}
