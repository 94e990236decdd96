/*
 * Posts a new book review as form fields to an authenticated path, with the user token in a
 * "token" header. The reply is typed as a Review.
 */
package com.veltenia.ulike.review;

import com.veltenia.ulike.base.Request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class AddBookReviewRequest extends Request<Review> {

    private static final String URL_PATH = "/needauth/comment/book/add";

    private long bookId;
    private String comment;
    /**
     * -1 means no rating. The constructor always overwrites it, so a caller passes -1 to leave the
     * star field out.
     */
    private int star = -1;
    private String token;
    private boolean anonymously;

    public AddBookReviewRequest(long bookId, String comment, int star, boolean anonymously,
                                String token) {
        this.bookId = bookId;
        this.comment = comment;
        this.star = star;
        this.anonymously = anonymously;
        this.token = token;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("book_id", String.valueOf(bookId)));
        params.add(new BasicNameValuePair("comment", comment));
        // Only ratings of 0 or above are sent. For example, star 4 adds "star=4", while star -1
        // adds nothing.
        if (star > -1) {
            params.add(new BasicNameValuePair("star", String.valueOf(star)));
        }
        // String.valueOf sends this as the text "true" or "false".
        params.add(new BasicNameValuePair("anonymous", String.valueOf(anonymously)));
        HttpUriRequest httpPost = buildFormEntityRequest("http://api.bookserver.example:7890" + URL_PATH, params);
        // The token travels as a header, not a form field. setHeader replaces any earlier "token"
        // header on the request.
        Header header = new BasicHeader("token", token);
        httpPost.setHeader(header);
        return httpPost;
    }
}
