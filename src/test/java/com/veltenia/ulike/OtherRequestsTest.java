/*
 * Sends each remaining request type to the test backend and checks its answer. Blocking requests
 * use execute, and a refusal comes back as an IOException carrying the server's message, which
 * assertRefused compares. Volley requests instead go through the app's request queue and land in
 * an Answer, which volley polls with idleUntil. The steps share one backend and build on each
 * other: the book uploaded by one device gets a second name from the other, and review, push and
 * search then use that book.
 */
package com.veltenia.ulike;

import static com.veltenia.ulike.AppHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.veltenia.ulike.base.Request;
import com.veltenia.ulike.base.VolleyRequest;
import com.veltenia.ulike.book.LocalBook;
import com.veltenia.ulike.book.request.UploadBookRequest;
import com.veltenia.ulike.book.request.UploadBookSnapshotRequest;
import com.veltenia.ulike.douban.DoubanBook;
import com.veltenia.ulike.douban.DoubanBookRequest;
import com.veltenia.ulike.push.TestPushRequest;
import com.veltenia.ulike.review.AddBookReviewRequest;
import com.veltenia.ulike.review.DeleteBookReviewRequest;
import com.veltenia.ulike.review.Review;
import com.veltenia.ulike.search.BookSearchListAdapter;
import com.veltenia.ulike.search.SearchBookRequest;
import com.veltenia.ulike.user.SignupRequest;
import com.veltenia.ulike.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import backend.Backend;

/** The other public requests reach the stand-in and return its answers. */
@RunWith(RobolectricTestRunner.class)
public class OtherRequestsTest {

	@Test
	@SuppressWarnings("unchecked")
	public void eachRequestIsAnswered() throws Exception {
		Backend backend = AppHarness.backend();
		// Each signup gets its own Answer, so the second call's error cannot be confused with the
		// first call's user.
		Answer<User> signup = new Answer<User>(), again = new Answer<User>();
		assertEquals("reader-job20", ((User) volley(new SignupRequest(signup).username("reader-job20").nickname("书友").password("pw"), signup)).account);
		// Reusing a username must fail; the server's message arrives as the cause of the
		// VolleyError.
		VolleyError taken = (VolleyError) volley(new SignupRequest(again).username("reader-job20").nickname("x").password("pw"), again);
		assertEquals("账号已被注册", taken.getCause().getMessage());

		String other = AppHarness.register("device-job20-b", "路人乙");
		String token = AppHarness.register("device-job20-a", "书主甲");
		File txt = File.createTempFile("job20", ".txt");
		Files.write(txt.toPath(), "Stardust harbor, chapter one.".getBytes(StandardCharsets.UTF_8));
		new UploadBookRequest(new LocalBook("stardust-harbor.txt", txt.getPath(), "job20md5", txt.length(), 1), token).execute();
		// A snapshot from a second device for an MD5 the server already holds adds that device's
		// name, so getNames joins both with a comma.
		UploadBookRequest.Result named = new UploadBookSnapshotRequest("星尘港湾.txt", "job20md5", other).execute();
		assertEquals("stardust-harbor.txt,星尘港湾.txt", named.getNames());
		// A snapshot for an MD5 with no uploaded file is refused with the message asking for the
		// file.
		assertRefused("服务器上还没有这本书，请上传文件", new UploadBookSnapshotRequest("无.txt", "job20none", other));

		Review review = new AddBookReviewRequest(named.getId(), "好看", 5, false, token).execute();
		// Only the review's author may delete it: the other device is refused and the owner's
		// delete removes it from backend.reviews.
		assertRefused("只能删除自己的评论", new DeleteBookReviewRequest(review.id, other));
		assertNotNull(new DeleteBookReviewRequest(review.id, token).execute());
		assertTrue(backend.reviews.stream().noneMatch(r -> r.id == review.id));

		assertNotNull(new TestPushRequest("u20", "c20", "1", "{\"bookId\":" + named.getId() + "}").execute());
		// The push content must arrive unchanged as the last entry of backend.pushes.
		assertEquals("{\"bookId\":" + named.getId() + "}", backend.pushes.get(backend.pushes.size() - 1).get("content"));

		Answer<List<SearchBookRequest.Result>> found = new Answer<List<SearchBookRequest.Result>>();
		volley(new SearchBookRequest("星尘港湾", found), found);
		BookSearchListAdapter adapter = new BookSearchListAdapter(RuntimeEnvironment.getApplication());
		// The cast is needed because Answer stores Object; the unchecked warning on this method
		// covers it.
		adapter.setData((List<SearchBookRequest.Result>) found.value);
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		View row = adapter.getView(0, null, list);
		assertEquals(1, adapter.getCount());
		// The adapter writes each name followed by a space and shows the number of owners, two
		// devices here.
		assertEquals("stardust-harbor.txt 星尘港湾.txt ", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("2人拥有", ((TextView) row.findViewById(R.id.count)).getText().toString());

		DoubanBook douban = new DoubanBookRequest("三体").execute();
		assertEquals("三体", douban.title);
		assertTrue(douban.images.large.startsWith("http://img.ulike.example:7890/douban/"));
		// An unknown title yields null instead of throwing.
		assertNull(new DoubanBookRequest("没有这本书").execute());
	}

	private static void assertRefused(String msg, Request<?> request) {
		try {
			request.execute();
			// Reached only when execute returns normally, which fails the test.
			fail("not refused");
		} catch (IOException e) {
			assertEquals(msg, e.getMessage());
		}
	}

	/** Keeps the answer of a Volley request: its response, or the VolleyError. */
	private static class Answer<T> implements VolleyRequest.Callbacks<T> {
		/**
		 * Set once by either callback; volley ends its wait on a non-null value, so a null
		 * response would leave the wait running.
		 */
		volatile Object value;

		@Override
		public void onResponse(T response) {
			value = response;
		}

		@Override
		public void onError(VolleyError error) {
			value = error;
		}
	}

	private static Object volley(VolleyRequest<?> request, Answer<?> answer) {
		// createRequest turns the app's request into the Volley request that the app queue runs.
		Ulike.getInstance().addToRequestQueue(request.createRequest());
		idleUntil(() -> answer.value != null);
		return answer.value;
	}
}
