/*
 * Tests MainActivity's user tab against the backend. Signing in shows the nickname and avatar.
 * While signed out, the download and share entries show the login dialog instead of a screen. Once
 * signed in, each entry starts its own screen, and the book count and reminder follow BookStore.
 * The static helpers are shared with the other user tests, which use them in the order
 * openUserTab, signIn, then idleWithClock with loaded to wait for images.
 */
package com.veltenia.ulike.user;

import static com.veltenia.ulike.AppHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltenia.ulike.AppHarness;
import com.veltenia.ulike.MainActivity;
import com.veltenia.ulike.R;
import com.veltenia.ulike.book.BookStore;
import com.veltenia.ulike.book.LocalBook;
import com.veltenia.ulike.book.ui.BookDownloadListActivity;
import com.veltenia.ulike.book.ui.BookShareListActivity;
import com.veltenia.ulike.book.ui.MyBookListActivity;
import com.veltenia.ulike.model.Scan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import roboguice.RoboGuice;

/** Sign in from the user tab; the tab's entries, count and reminder. */
@RunWith(RobolectricTestRunner.class)
public class UserTabTest {

	/** As idleUntil, with the looper clock running too (Picasso delivers its batches after a delay). */
	static void idleWithClock(BooleanSupplier condition) {
		// The clock step sits inside the condition, so every time idleUntil tests it, the main
		// looper first runs 100 ms of delayed messages.
		idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** The image that Picasso has put into the view, else null. */
	static Drawable loaded(ImageView view) {
		Drawable drawable = view.getDrawable();
		// Compared by simple name, so any other drawable already in the view, such as one set
		// before Picasso finishes, counts as not loaded.
		return drawable != null && drawable.getClass().getSimpleName().equals("PicassoDrawable") ? drawable : null;
	}

	/** Opens MainActivity on its "我的" tab and returns the tab's view. */
	static View openUserTab(MainActivity activity) {
		// The tab host is the activity's content view.
		FragmentTabHost tabHost = (FragmentTabHost) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		tabHost.setCurrentTabByTag("user");
		// Both checks are needed because the fragment can be found under its tag before its view
		// exists.
		idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("user") != null
				&& activity.getSupportFragmentManager().findFragmentByTag("user").getView() != null);
		return activity.getSupportFragmentManager().findFragmentByTag("user").getView();
	}

	/** Taps the tab's login button and waits for the Weibo stand-in and the app's login. */
	static void signIn(MainActivity activity, View tab) {
		tab.findViewById(R.id.login).performClick();
		// Login counts as done only when UserCenter reports it and the oauth_login fragment has
		// been removed.
		idleUntil(() -> AppHarness.userCenter().isLogin() && activity.getSupportFragmentManager().findFragmentByTag("oauth_login") == null);
	}

	@Test
	public void signsInAndShowsNicknameAndAvatar() throws Exception {
		Backend backend = AppHarness.backend();
		String token = AppHarness.register("device-user-login", "登录的书虫");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View tab = openUserTab(activity);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.login_container).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.user_container).getVisibility());

		signIn(activity, tab);
		UserCenter userCenter = AppHarness.userCenter();
		assertEquals(token, userCenter.getToken());
		// The expected uid is the registered device name with a "wb" prefix.
		assertEquals("wbdevice-user-login", userCenter.readAccessToken().getUid());
		assertFalse(userCenter.readAccessToken().getToken().isEmpty());
		// The avatar URL must be the one the backend stored for this token's device.
		assertEquals(backend.device(token).avatarUrl, userCenter.getAvatarUrl());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.user_container).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.login_container).getVisibility());
		assertEquals("登录的书虫", ((TextView) tab.findViewById(R.id.nickname)).getText().toString());
		ImageView avatar = (ImageView) tab.findViewById(R.id.avatar);
		idleWithClock(() -> loaded(avatar) != null);
	}

	@Test
	public void entriesOpenTheirScreensAfterSignIn() throws Exception {
		AppHarness.backend();
		AppHarness.register("device-user-entries", "入口书虫");
		Field scan = Scan.class.getDeclaredField("instance"); // a JVM-wide singleton: scan this test's empty storage
		scan.setAccessible(true);
		scan.set(null, null);
		BookStore bookStore = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(BookStore.class);
		bookStore.saveBooks(Arrays.asList(new LocalBook("甲.txt", "/sdcard/甲.txt", "md5-entries-1", 10, 1),
				new LocalBook("乙.epub", "/sdcard/乙.epub", "md5-entries-2", 20, 2)));
		// With the tips flag set, the tab shows the reminder next to a count of two.
		bookStore.setMyBookTipsFlag(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		View tab = openUserTab(activity);
		assertEquals("2", ((TextView) tab.findViewById(R.id.my_book_count)).getText().toString());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.my_book_reminder).getVisibility());

		// For each entry that needs login: log out, tap the entry, and the login dialog must
		// appear while no activity starts. The wait lets that login finish before the next round.
		for (int entry : new int[] {R.id.download_list, R.id.share_list}) {
			AppHarness.userCenter().logout();
			tab.findViewById(entry).performClick();
			activity.getSupportFragmentManager().executePendingTransactions();
			assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("oauth_login"));
			// getNextStartedActivity removes the intent it returns, so null here means the tap
			// started nothing.
			assertNull(shadowOf(activity).getNextStartedActivity());
			idleUntil(() -> AppHarness.userCenter().isLogin() && activity.getSupportFragmentManager().findFragmentByTag("oauth_login") == null);
		}

		int[] entries = {R.id.download_list, R.id.share_list, R.id.invite_code_list, R.id.my_book_list, R.id.user_container};
		Class<?>[] screens = {BookDownloadListActivity.class, BookShareListActivity.class, InviteCodeListActivity.class,
				MyBookListActivity.class, UserAdminActivity.class};
		// Every tap's intent is taken off the queue at once, so entry i is matched only against
		// screens[i].
		for (int i = 0; i < entries.length; i++) {
			tab.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// Opening MyBookListActivity clears the tips flag, as LocalBooksTest shows, which is why
		// the reminder is gone after the resume below.
		Robolectric.buildActivity(MyBookListActivity.class).setup();
		// A third book is added to the stored list, so the count must read 3 once the tab
		// refreshes.
		List<LocalBook> books = bookStore.listBooks();
		books.add(new LocalBook("丙.txt", "/sdcard/丙.txt", "md5-entries-3", 30, 1));
		bookStore.saveBooks(books);
		// Pausing and resuming makes the tab read BookStore again, so both the count and the
		// reminder are refreshed on resume.
		controller.pause().resume();
		assertEquals(View.GONE, tab.findViewById(R.id.my_book_reminder).getVisibility());
		assertEquals("3", ((TextView) tab.findViewById(R.id.my_book_count)).getText().toString());
	}
}
