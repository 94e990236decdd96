/*
 * Exercises the legacy MyBooks screen in two roles: started with a "key" extra it lists the search
 * groups, and the intent fired by clicking a group opens it again to list that group's books. The
 * backend is seeded first with a snapshot of three books and the file of one txt, so only that txt
 * has content to preview. start builds a set-up activity from an intent, and row asks the adapter
 * for a new view, so a row can be checked without scrolling the list.
 */
package com.veltenia.ulike;

import static com.veltenia.ulike.AppHarness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veltenia.ulike.book.LocalBook;
import com.veltenia.ulike.book.request.UploadBookRequest;
import com.veltenia.ulike.book.request.UploadBooksSnapshotRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The legacy search of MyBooks, its groups, a group's books and a txt preview. */
@RunWith(RobolectricTestRunner.class)
public class MyBooksTest {

	@Test
	public void searchesGroupsListsBooksAndPreviewsTxt() throws Exception {
		AppHarness.backend();
		String token = AppHarness.register("device-legacy-search", "旧书迷");
		// A temp file whose text the preview must show; its length also appears in the size label.
		File txt = File.createTempFile("legacy", ".txt");
		Files.write(txt.toPath(), "第一章 雾港的灯塔守在海边。".getBytes(StandardCharsets.UTF_8));
		LocalBook book = new LocalBook("雾港灯塔.txt", txt.getPath(), "legacymd5txt", txt.length(), 1);
		// Two entries share the searched stem and the third extends it; this is why two groups are
		// awaited and the first group reports two links.
		new UploadBooksSnapshotRequest(Arrays.asList(book, new LocalBook("雾港灯塔.epub", "/x/a.epub", "legacymd5epub", 4096, 2),
				new LocalBook("雾港灯塔续集.txt", "/x/b.txt", "legacymd5more", 2048, 1)), token).execute();
		// Only this book's file is uploaded, which is what the txt preview reads.
		new UploadBookRequest(book, token).execute();

		MyBooks search = start(new Intent().putExtra("key", "雾港灯塔"));
		idleUntil(() -> search.listView.getCount() == 2);
		View group = row(search.listView, 0);
		assertEquals("雾港灯塔", ((TextView) group.findViewById(R.id.name)).getText().toString());
		assertEquals("链接：2", ((TextView) group.findViewById(R.id.linked)).getText().toString());
		group.performClick();
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(MyBooks.class.getName(), next.getComponent().getClassName());

		MyBooks books = start(next);
		idleUntil(() -> books.listView.getCount() == 2);
		View txtRow = row(books.listView, 0), epubRow = row(books.listView, 1);
		// Book rows reuse the linked and name views for the type code and the byte size.
		assertEquals("类型:1", ((TextView) txtRow.findViewById(R.id.linked)).getText().toString());
		assertEquals("大小:" + txt.length(), ((TextView) txtRow.findViewById(R.id.name)).getText().toString());
		// The epub row hides its more button; the txt row's button opens the preview dialog, whose
		// root holds the text.
		assertEquals(View.GONE, epubRow.findViewById(R.id.more).getVisibility());
		txtRow.findViewById(R.id.more).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.root) != null);
		ViewGroup root = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.root);
		assertTrue(((TextView) root.getChildAt(0)).getText().toString().startsWith("第一章 雾港的灯塔"));

		// A key that matches nothing: the test waits until the latest dialog is no longer showing,
		// then expects an empty list.
		MyBooks none = start(new Intent().putExtra("key", "无此书名qq"));
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, none.listView.getCount());
	}

	private static MyBooks start(Intent intent) {
		return Robolectric.buildActivity(MyBooks.class, intent).setup().get();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}
}
