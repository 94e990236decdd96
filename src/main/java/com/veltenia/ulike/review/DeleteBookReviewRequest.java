/*
 * Posts the id of one review as the form field "id" to an authenticated delete path, with the user
 * token in a "token" header.
 */
package com.veltenia.ulike.review;

import com.veltenia.ulike.base.Request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class DeleteBookReviewRequest extends Request<DeleteBookReviewRequest.Result> {

    private static final String URL_PATH = "/needauth/comment/book/delete";
    private long reviewId;
    private String token;

    public DeleteBookReviewRequest(long reviewId, String token) {
        this.reviewId = reviewId;
        this.token = token;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The server receives the review's own id here, not the book id.
        params.add(new BasicNameValuePair("id", String.valueOf(reviewId)));
        HttpUriRequest httpPost = buildFormEntityRequest("http://api.bookserver.example:7890" + URL_PATH, params);
        Header header = new BasicHeader("token", token);
        httpPost.setHeader(header);
        return httpPost;
    }

    /**
     * Declares no fields, so no part of the response is kept in it.
     */
    public static class Result {
    }
}
