/*
 * Registers a book with the fast upload path using only its name and md5, so no file bytes are
 * sent. The reply is parsed as UploadBookRequest.Result.
 */
package com.veltenia.ulike.book.request;

import com.veltenia.ulike.base.Request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class UploadBookSnapshotRequest extends Request<UploadBookRequest.Result> {

    private static final String URL_PATH = "/needauth/upload/book/fast";

    private String name;
    private String md5;
    private String token;

    public UploadBookSnapshotRequest(String name, String md5, String token) {
        this.name = name;
        this.md5 = md5;
        this.token = token;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // Only name and md5 are sent, unlike the multipart upload, which also sends the file, type
        // and size.
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("md5", md5));

        HttpUriRequest r = buildFormEntityRequest("http://api.ulike.example:7890" + URL_PATH, params);
        // As with the other needauth calls, the token goes in a header and not in the form.
        Header header = new BasicHeader("token", token);
        r.setHeader(header);
        return r;
    }
}
