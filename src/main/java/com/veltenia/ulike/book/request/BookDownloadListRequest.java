/*
 * Pages through the book requests the user has sent, using offset and limit query parameters and
 * the token header. Each Result carries the book, its status, a download key, the user's own
 * review and the receiver. It also has transient fields that hold per-row progress and its views
 * on the client. The setters return this, so a caller can chain setOffset and setLimit before the
 * request is built.
 */
package com.veltenia.ulike.book.request;

import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltenia.ulike.base.Request;
import com.veltenia.ulike.review.Review;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;

public class BookDownloadListRequest extends Request<List<BookDownloadListRequest.Result>> {
    public static class Result {
        public long id;
        public Book book;
        public int status;
        public String bookDownloadKey;
        public Review myComment;
        public Receiver recver;
        /**
         * Marked transient so that serializers which honor the modifier skip the progress value
         * and the view references.
         */
        public transient int progress;
        public transient TextView progressText;
        public transient ProgressBar progressBar;
    }

    public static class Receiver {
        public int id;
        public String nickname;
        public String avatarUrl;
    }

    private static final String URL_PATH = "/needauth/bookreq/send/list";

    /**
     * Default page size and the initial value of limit; setLimit overrides it for one request.
     */
    public static final int LIMIT = 20;
    private String token;
    private int limit = LIMIT;
    private int offset;

    public BookDownloadListRequest(String token) {
        this.token = token;
    }

    public BookDownloadListRequest setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public BookDownloadListRequest setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        Uri.Builder builder = Uri.parse("http://api.ulike.example:7890" + URL_PATH).buildUpon();
        // Both values are always appended, so offset 40 with limit 20 yields ?offset=40&limit=20,
        // the third page of 20.
        builder.appendQueryParameter("offset", String.valueOf(offset))
                .appendQueryParameter("limit", String.valueOf(limit));

        HttpUriRequest r = new HttpGet(builder.toString());
        Header header = new BasicHeader("token", token);
        r.setHeader(header);
        return r;
    }
}
