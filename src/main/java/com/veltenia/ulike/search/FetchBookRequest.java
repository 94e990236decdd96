/*
 * Builds a POST for one book id, carrying the user's token as a header and the id as a form field;
 * the callbacks receive the Integer the server answers.
 */
package com.veltenia.ulike.search;

import com.veltenia.ulike.base.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

/** Asks the owners of a book for it; the answer is how many were asked. */
public class FetchBookRequest extends VolleyRequest<Integer> {

    private static final String URL_PATH = "/needauth/bookreq/send";

    private long bookId;

    public FetchBookRequest(long bookId, String token, Callbacks<Integer> callbacks) {
        super(Method.POST, "http://api.ulike.example:7890" + URL_PATH, callbacks);
        this.bookId = bookId;
        headers.put("token", token);
    }

    @Override
    protected Map<String, String> postParams() {
        Map<String, String> params = new HashMap<String, String>();
        // The id goes out as its decimal text, so 42 is sent as "42".
        params.put("book_id", String.valueOf(bookId));
        return params;
    }
}
