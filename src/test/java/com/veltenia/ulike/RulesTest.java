/*
 * Checks, without any activity, the static helpers that the lists and downloads use: splitting a
 * file name from its extension, joining or trimming book names, formatting byte counts in SI or
 * binary units, filling missing cover URLs, and saving a downloaded file into BookStore. The last
 * test uses the app's injected BookStore and its tips flag, which marks that a new book was
 * stored. bookNamed builds a bare Book that carries only names.
 */
package com.veltenia.ulike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.veltenia.ulike.book.BookStore;
import com.veltenia.ulike.book.request.Book;
import com.veltenia.ulike.book.ui.BookDetailFragment;
import com.veltenia.ulike.book.ui.BookDownloadListAdapter;
import com.veltenia.ulike.download.BookDownloadTaskFragment;
import com.veltenia.ulike.search.BookSearchExpandableListAdapter;
import com.veltenia.ulike.search.BookSearchListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import roboguice.RoboGuice;

/** The rules that the lists and downloads rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void namesAndSizesAreSplitForDisplay() {
		// Only the last dot splits, and a name with no dot gets an empty extension.
		assertEquals(Pair.create("x.part", ".txt"), BookDownloadListAdapter.fileNameExtensionPair("x.part.txt"));
		assertEquals(Pair.create("readme", ""), BookDownloadListAdapter.fileNameExtensionPair("readme"));
		// Download rows join all names, each followed by a space.
		assertEquals("a b.txt ", BookDownloadListAdapter.bookName(bookNamed("a", "b.txt")));
		// The detail title is the first name without its extension, but a name that is only an
		// extension stays whole.
		assertEquals("三体", BookDetailFragment.bookName(Arrays.asList("三体.txt", "x")));
		assertEquals(".txt", BookDetailFragment.bookName(Arrays.asList(".txt")));
		// With SI units 999 stays in bytes and 1000 / 1000 gives 1.0 kB; with binary units 1536 /
		// 1024 gives 1.5 KiB.
		assertEquals(Pair.create("999", "B"), BookSearchListAdapter.humanReadableSizeUnitPair(999, true));
		assertEquals(Pair.create("1.0", "kB"), BookSearchListAdapter.humanReadableSizeUnitPair(1000, true));
		assertEquals(Pair.create("1.5", "KiB"), BookSearchListAdapter.humanReadableSizeUnitPair(1536, false));
	}

	@Test
	public void aCoverFillsOnlyBooksWithout() {
		Book with = bookNamed("a");
		with.coverUrl = "http://img/a.png";
		Book without = bookNamed("b");
		assertNull(BookSearchExpandableListAdapter.getBookCoverUrl(Arrays.asList(without)));
		// The URL is given only to books without a cover; with both set, the lookup returns d.png,
		// the cover of the first book in the list.
		BookSearchExpandableListAdapter.setBookListCoverUrl(Arrays.asList(without, with), "http://img/d.png");
		assertEquals("http://img/d.png", without.coverUrl);
		assertEquals("http://img/a.png", with.coverUrl);
		assertEquals("http://img/d.png", BookSearchExpandableListAdapter.getBookCoverUrl(Arrays.asList(without, with)));
	}

	@Test
	public void aDownloadedBookIsStoredOnceWithTheReminder() throws Exception {
		BookStore store = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(BookStore.class);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "规则.EPUB");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[3000]);
		}
		// A path that does not exist stores nothing and leaves the tips flag off.
		BookDownloadTaskFragment.saveDownloadedBook(file.getPath() + ".missing", store);
		assertTrue(store.listBooks().isEmpty());
		assertFalse(store.getMyBookTipsFlag());

		BookDownloadTaskFragment.saveDownloadedBook(file.getPath(), store);
		assertTrue(store.getMyBookTipsFlag());
		// The flag is cleared so the repeat save can show that a file already stored is neither
		// added again nor raises the reminder.
		store.setMyBookTipsFlag(false);
		BookDownloadTaskFragment.saveDownloadedBook(file.getPath(), store);
		assertEquals(1, store.listBooks().size());
		// The .EPUB is stored with extension code 2 and its 3000-byte size.
		assertEquals(2, store.listBooks().get(0).getExt());
		assertEquals(3000, store.listBooks().get(0).getSize());
		assertFalse(store.getMyBookTipsFlag());
	}

	private static Book bookNamed(String... names) {
		Book book = new Book();
		book.names = Arrays.asList(names);
		return book;
	}
}
