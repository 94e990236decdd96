/*
 * Checks the start-up work of MainActivity: its tab host shows the search and user fragments, a
 * background Scan finds book files on external storage and records them in BookStore and on the
 * backend, and the options menu opens the about page. Scan is a JVM-wide singleton with a cached
 * result file, so freshScan resets both before the test and again in @After, which keeps one scan
 * from leaking into other tests. write creates files of chosen sizes and names, so the test can
 * see which files the scan keeps and which it drops.
 */
package com.veltenia.ulike;

import static com.veltenia.ulike.AppHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentTabHost;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltenia.ulike.book.BookStore;
import com.veltenia.ulike.book.LocalBook;
import com.veltenia.ulike.model.Scan;
import com.veltenia.ulike.more.AboutUsActivity;
import com.veltenia.ulike.search.BookSearchFragment;
import com.veltenia.ulike.user.UserFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import backend.Backend;
import me.pocai.util.Md5Util;
import roboguice.RoboGuice;

/** The main screen, its about page and the silent scan of external storage. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Test set-up for Scan, a JVM-wide singleton: forget the last result and its cache, mount storage. */
	static void freshScan() throws Exception {
		// Clears the private static instance by reflection, so the next getInstance builds a new
		// Scan instead of returning the finished one.
		Field instance = Scan.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Deletes the cached result file so no earlier list survives into the next scan.
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "ulike.json").delete();
		// Reports external storage as mounted before any scan starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static File write(File dir, String name, int size) throws Exception {
		dir.mkdirs();
		byte[] data = new byte[size];
		// The fill byte depends on the name length mod 26, so files whose names differ in length
		// get different content and MD5s: a 9-character name fills with 'j', a 10-character one
		// with 'k'. Names of equal length get identical bytes.
		Arrays.fill(data, (byte) ('a' + name.length() % 26));
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	@After
	public void forgetScan() throws Exception {
		freshScan();
	}

	@Test
	public void scansBooksShowsTabsAndAbout() throws Exception {
		Backend backend = AppHarness.backend();
		String token = AppHarness.register("device-main-scan", "扫描者");
		freshScan();
		File root = Environment.getExternalStorageDirectory();
		File txt = write(new File(root, "小说"), "扫描测试甲.txt", 3000);
		File epub = write(root, "扫描测试乙.EPUB", 4096);
		// Only two books are awaited below, so this 100-byte txt and the .doc are expected to be
		// skipped, while the upper-case EPUB and the txt in a subfolder are kept.
		write(root, "扫描测试短.txt", 100);
		write(root, "扫描测试丙.doc", 4096);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The FragmentTabHost is taken as the first child of the content view; setCurrentTab(1)
		// then switches to the user tab.
		FragmentTabHost tabs = (FragmentTabHost) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("search") instanceof BookSearchFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("search").getView().isShown());
		tabs.setCurrentTab(1);
		idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("user") instanceof UserFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("user").getView().isShown());

		BookStore store = RoboGuice.getInjector(activity).getInstance(BookStore.class);
		idleUntil(() -> store.listBooks().size() == 2);
		List<LocalBook> books = store.listBooks();
		// LocalBook equality is checked on name, absolute path, MD5, size and an extension code, 1
		// for the txt and 2 for the epub.
		assertTrue(books.contains(new LocalBook(txt.getName(), txt.getAbsolutePath(), Md5Util.getMD5(txt), 3000, 1)));
		assertTrue(books.contains(new LocalBook(epub.getName(), epub.getAbsolutePath(), Md5Util.getMD5(epub), 4096, 2)));
		idleUntil(() -> backend.device(token).books.size() == 2);
		// Cancels the scan and waits until it reports finished with data, so the backend checks
		// below and the reset in @After see a settled singleton.
		Scan.getInstance().cancel();
		idleUntil(() -> Scan.getInstance().finished() && Scan.getInstance().getData() != null);
		// The backend keeps the epub under its single file name with type 2.
		assertEquals(Arrays.asList(epub.getName()), backend.book(Md5Util.getMD5(epub)).names);
		assertEquals(2, backend.book(Md5Util.getMD5(epub)).type);

		// Menu item 0 should start AboutUsActivity; the captured intent is then used to build that
		// activity and read its version and text.
		shadowOf(activity).clickMenuItem(0);
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
		AboutUsActivity aboutUs = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
		assertEquals("觅书V1.2", ((TextView) aboutUs.findViewById(R.id.version)).getText().toString());
		assertTrue(((TextView) aboutUs.findViewById(R.id.about_us)).getText().toString().startsWith("觅书帮你"));
	}
}
