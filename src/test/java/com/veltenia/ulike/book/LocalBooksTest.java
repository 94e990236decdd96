/*
 * Two Robolectric tests of local book handling. The first asks the injected BookDownloadManager to
 * download a book, then checks the request it queued in the system DownloadManager and how the app
 * answers download broadcasts. The second saves two books in the injected BookStore and checks how
 * MyBookListActivity lists and opens them. Both tests read app objects from the RoboGuice injector
 * of the same Robolectric application. The download test needs AppHarness.backend() and a
 * registered token first, because that token must travel as a header of the queued request.
 */
package com.veltenia.ulike.book;

import static com.veltenia.ulike.AppHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltenia.ulike.AppHarness;
import com.veltenia.ulike.R;
import com.veltenia.ulike.book.ui.MyBookListActivity;
import com.veltenia.ulike.download.BookDownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import roboguice.RoboGuice;
import roboguice.util.Ln;

/** The system download of a book, and the books of this device. */
@RunWith(RobolectricTestRunner.class)
public class LocalBooksTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void systemDownloadEnqueuesAndReceiversAnswer() throws Exception {
		AppHarness.backend();
		// The nanoTime suffix gives the device a new name on every run. The token that register
		// returns is what the request header is checked against.
		String token = AppHarness.register("sysdl" + System.nanoTime(), "系统下载");
		long id = RoboGuice.getInjector(app).getInstance(BookDownloadManager.class).downloadBook("d41d8cd98f00b204");
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// getRequest(id) finds the request that downloadBook queued under the id it returned, so
		// the asserts read exactly what the app put into it: the URL with the key, Wi-Fi only, and
		// the token header.
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
		assertEquals("http://api.books.example:7890/needauth/book/download?key=d41d8cd98f00b204", request.getUri().toString());
		assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
		assertTrue(request.getRequestHeaders().contains(new Pair<>("token", token)));

		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		idleUntil(() -> true);
		// A completion broadcast that lacks EXTRA_DOWNLOAD_ID must not produce a toast. The null
		// check here is what shows such a broadcast is ignored.
		assertNull(ShadowToast.getTextOfLatestToast());
		// With the id the app queued, the receiver answers with the finished-download toast that
		// the next wait looks for.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idleUntil(() -> "下载完毕".equals(ShadowToast.getTextOfLatestToast()));
		// Ln's level is lowered to DEBUG so the receiver's lines about clicked ids reach
		// ShadowLog, which the wait below searches.
		Ln.getConfig().setLoggingLevel(Log.DEBUG);
		// The click names two ids, the queued one and id + 1. The wait passes once a log line ends
		// with the second id, so the receiver gets past the first id to one the app never queued.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
				.putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[]{id, id + 1}));
		idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("download id:" + (id + 1))));
	}

	@Test
	public void myBookListShowsAndOpensTheBooks() {
		BookStore bookStore = RoboGuice.getInjector(app).getInstance(BookStore.class);
		// The two books differ in extension case and size, so one row tests the upper-case EPUB
		// name and megabyte formatting, and the other tests the txt icon.
		bookStore.saveBooks(Arrays.asList(new LocalBook("三体.txt", "/sdcard/books/三体.txt", "a1", 2048, 1),
				new LocalBook("沙丘.EPUB", "/sdcard/books/沙丘.EPUB", "b2", 3500000, 2)));
		// The tips flag is set before the activity starts, so the assert after setup shows that
		// opening the list clears it.
		bookStore.setMyBookTipsFlag(true);
		Activity activity = Robolectric.buildActivity(MyBookListActivity.class).setup().get();
		assertFalse(bookStore.getMyBookTipsFlag());
		// The activity's content view is the ListView itself, found as the first child of
		// android.R.id.content.
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Rows appear only after the adapter is filled and laid out, so the test waits for both
		// rows before reading row 1.
		idleUntil(() -> list.getChildCount() == 2);
		View row = list.getChildAt(1);
		assertEquals("沙丘", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// Row 1 is the EPUB book, and its name shows without the extension. Its 3500000 bytes must
		// read "3.5 MB", which fits units of 1000: dividing by 1048576 would give about 3.3.
		assertEquals("3.5 MB", ((TextView) row.findViewById(R.id.size)).getText().toString());
		assertEquals(R.drawable.ic_epub, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_txt, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		// Position 1 and id 1 stand for a tap on the EPUB row. The started intent must be
		// ACTION_VIEW on that file's path with the EPUB MIME type.
		list.performItemClick(row, 1, 1);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("/sdcard/books/沙丘.EPUB", open.getData().getPath());
		assertEquals("application/epub+zip", open.getType());
	}
}
