/*
 * Tells the server, with the user's token, that the book identified by a download key has been
 * downloaded. The response type is a list of empty Result objects, so callers learn only whether
 * the call completed.
 */
package com.veltenia.ulike.book.request;

import com.veltenia.ulike.base.Request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class NotifyBookDownloadedRequest extends Request<List<NotifyBookDownloadedRequest.Result>> {

    public static class Result {
    }

    private static final String URL_PATH = "/needauth/bookreq/book/downloaded";

    private String bookDownloadKey;
    private String token;

    public NotifyBookDownloadedRequest(String bookDownloadKey, String token) {
        this.bookDownloadKey = bookDownloadKey;
        this.token = token;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The download key is the only form parameter and is sent under the name key; the token
        // follows as a header.
        params.add(new BasicNameValuePair("key", bookDownloadKey));

        HttpUriRequest r = buildFormEntityRequest("http://api.ulike.example:7890" + URL_PATH, params);
        Header header = new BasicHeader("token", token);
        r.setHeader(header);
        return r;
    }
}
