/*
 * Builds a paged GET search for a keyword. The URL is rebuilt whenever offset or limit changes, so
 * the setters can be chained after construction and before the request is sent. Results are Books
 * exposed under the Result name.
 */
package com.veltenia.ulike.search;

import com.veltenia.ulike.base.VolleyRequest;
import com.veltenia.ulike.book.request.Book;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SearchBookRequest extends VolleyRequest<List<SearchBookRequest.Result>> {

    public static final int LIMIT = 10;
    private static final String URL_PATH = "/book/search?offset=%d&limit=%d&key=%s";
    /**
     * Paging defaults to the first page with LIMIT items.
     */
    private int offset = 0;
    private int limit = LIMIT;
    private String keyword;

    public SearchBookRequest(String keyword, Callbacks<List<Result>> callback) {
        super(Method.GET, null, callback);
        this.keyword = keyword;
        setUrl(formatUrl());
    }

    /**
     * Returns this for chaining; the URL is rebuilt at once so it always matches the current
     * fields.
     */
    public SearchBookRequest setOffset(int offset) {
        this.offset = offset;
        setUrl(formatUrl());
        return this;
    }

    public SearchBookRequest setLimit(int limit) {
        this.limit = limit;
        setUrl(formatUrl());
        return this;
    }

    private String formatUrl() {
        // A null keyword is passed on unchanged, and String.format then writes "null" into the
        // query.
        String encodedKeyword = keyword;
        if (keyword != null) {
            try {
                encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encodedKeyword = keyword;
            }
        }
        return String.format("http://api.booksearch.example:7890" + URL_PATH, offset, limit, encodedKeyword);
    }

    public static class Result extends Book {
    }
}
