/*
 * Reads the server's book type number: 1 is TXT, 2 EPUB, anything else OTHER.
 */
package com.veltenia.ulike.book;

/** The type number that the server gives a book. */
public enum BookType {
    OTHER, TXT, EPUB;

    public static BookType parse(int type) {
        return type == 1 ? TXT : type == 2 ? EPUB : OTHER;
    }
}
