/*
 * Pages through book requests the user has received, in the same way as the sent list. Offset and
 * limit become query parameters and the token becomes a header. Each Result pairs a Book with its
 * status, an igive flag and the Sender.
 */
package com.veltenia.ulike.book.request;

import android.net.Uri;

import com.veltenia.ulike.base.Request;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;

public class BookShareListRequest extends Request<List<BookShareListRequest.Result>> {

    public static class Result {
        public long id;
        public Book book;
        public int status;
        public boolean igive;
        public Sender sender;
    }

    public static class Sender {
        public long id;
        public String nickname;
        public String avatarUrl;
    }

    private static final String URL_PATH = "/needauth/bookreq/recv/list";

    private String token;
    /**
     * The page size defaults to a literal 20 rather than to BookDownloadListRequest.LIMIT. offset
     * starts at 0, the first page.
     */
    private int limit = 20;
    private int offset;

    public BookShareListRequest(String token) {
        this.token = token;
    }

    public BookShareListRequest setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public BookShareListRequest setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        Uri.Builder builder = Uri.parse("http://api.ulike.example:7890" + URL_PATH).buildUpon();
        // The defaults are sent too, so a request left untouched asks for ?offset=0&limit=20.
        builder.appendQueryParameter("offset", String.valueOf(offset))
                .appendQueryParameter("limit", String.valueOf(limit));

        HttpUriRequest r = new HttpGet(builder.toString());
        Header header = new BasicHeader("token", token);
        r.setHeader(header);
        return r;
    }
}
