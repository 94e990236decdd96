/*
 * Builds a paged GET for one book's reviews. The book id, a cursor and a page size go in the
 * query, and the token goes in a header. The setters return this, so they can be chained before
 * the request is used.
 */
package com.veltenia.ulike.review;

import android.net.Uri;

import com.veltenia.ulike.base.Request;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;

public class BookReviewListRequest extends Request<List<Review>> {

    private static final String URL_PATH = "/comment/book/list";

    private long bookId;
    private String token;
    /**
     * The cursor and limit stay 0 when their setters are not called, and 0 is sent as is. For
     * example, unset values give "cursor=0&limit=0".
     */
    private long lastReviewId;
    private int limit;

    public BookReviewListRequest(long bookId, String token) {
        this.bookId = bookId;
        this.token = token;
    }

    public BookReviewListRequest setLastReviewId(long reviewId) {
        this.lastReviewId = reviewId;
        return this;
    }

    public BookReviewListRequest setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        Uri.Builder builder = Uri.parse("http://api.bookserver.example:7890" + URL_PATH).buildUpon();
        builder.appendQueryParameter("book_id", String.valueOf(bookId));
        builder.appendQueryParameter("cursor", String.valueOf(lastReviewId)).appendQueryParameter
                ("limit", String.valueOf(limit));
        HttpUriRequest httpGet = new HttpGet(builder.toString());
        Header header = new BasicHeader("token", token);
        httpGet.setHeader(header);
        return httpGet;
    }
}
