/*
 * Builds a test push call by turning the four constructor values into query parameters of a GET to
 * a fixed server path. The result type declares no fields.
 */
package com.veltenia.ulike.push;

import android.net.Uri;

import com.veltenia.ulike.base.Request;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class TestPushRequest extends Request<TestPushRequest.Result> {

    private static final String URL_PATH = "/mstest/push";
    private String userId;
    private String channelId;
    private String messageType;
    private String content;

    public TestPushRequest(String userId,
                           String channelId,
                           String messageType,
                           String content) {
        this.userId = userId;
        this.channelId = channelId;
        this.messageType = messageType;
        this.content = content;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        // Uri.Builder percent-encodes each appended value, so content with spaces or non-ASCII
        // text is sent escaped rather than breaking the URL.
        Uri.Builder builder = Uri.parse("http://api.bookserver.example:7890" + URL_PATH).buildUpon();
        builder.appendQueryParameter("userId", userId);
        builder.appendQueryParameter("channelId", channelId);
        builder.appendQueryParameter("messageType", messageType);
        builder.appendQueryParameter("content", content);
        return new HttpGet(builder.toString());
    }

    /**
     * Declares no fields, so no part of the response body is kept in it.
     */
    public static class Result {
    }
}
