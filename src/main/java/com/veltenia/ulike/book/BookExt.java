/*
 * Maps a file name to a book type by its ending, ignoring case.
 */
package com.veltenia.ulike.book;

/** A book file's extension and its type number (1 txt, 2 epub, 0 other). */
public enum BookExt {
    OTHER(0), TXT(1), EPUB(2);

    private final int ext;

    BookExt(int ext) {
        this.ext = ext;
    }

    public int getExt() {
        return ext;
    }

    public static BookExt fromFileName(String name) {
        // e.g. "Novel.TXT" gives TXT (1), and "a.epub.zip" gives OTHER (0).
        String low = name.toLowerCase();
        return low.endsWith(".txt") ? TXT : low.endsWith(".epub") ? EPUB : OTHER;
    }
}
