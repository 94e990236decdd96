/*
 * POSTs the ask's id as a form field, with the token as a header, to a delete endpoint; Result is
 * empty, so callers only learn success or failure.
 */
package com.veltenia.ulike.book.request;

import com.veltenia.ulike.base.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

public class DeleteDownloadBookRequest extends VolleyRequest<DeleteDownloadBookRequest.Result> {

    public static class Result {
    }

    private static final String URL_PATH = "/needauth/bookreq/send/delete";

    private long id;

    public DeleteDownloadBookRequest(long id, String token, Callbacks<Result> callbacks) {
        this(URL_PATH, id, token, callbacks);
    }

    /**
     * Package-private so DeleteShareBookRequest can reuse everything but the path.
     */
    DeleteDownloadBookRequest(String path, long id, String token, Callbacks<Result> callbacks) {
        super(Method.POST, "http://api.ulike.example:7890" + path, callbacks);
        this.id = id;
        headers.put("token", token);
    }

    @Override
    protected Map<String, String> postParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(id));
        return params;
    }
}
