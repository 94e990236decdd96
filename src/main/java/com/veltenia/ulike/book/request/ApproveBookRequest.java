/*
 * Builds the authenticated call that approves a book request, identified by a book id and a sender
 * id. Both ids travel as form pairs built by the base class helper, and the token travels as a
 * header. Result has no fields, so a caller learns only whether the call completed.
 */
package com.veltenia.ulike.book.request;

import com.veltenia.ulike.base.Request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class ApproveBookRequest extends Request<ApproveBookRequest.Result> {

    public static class Result {
    }

    private static final String URL_PATH = "/needauth/bookreq/approve";

    private long bookId;
    private long senderId;
    private String token;

    public ApproveBookRequest(long bookId, long senderId, String token) {
        this.bookId = bookId;
        this.senderId = senderId;
        this.token = token;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("book_id", String.valueOf(bookId)));
        params.add(new BasicNameValuePair("sender_id", String.valueOf(senderId)));

        // Both ids are turned into decimal text by String.valueOf, so book 42 and sender 7 are
        // sent as "42" and "7".
        HttpUriRequest r = buildFormEntityRequest("http://api.ulike.example:7890" + URL_PATH, params);
        // The token goes in a header named token rather than in the form, as in every needauth
        // call in this package.
        Header header = new BasicHeader("token", token);
        r.setHeader(header);
        return r;
    }
}
