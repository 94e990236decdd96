/*
 * Fetches a single Book by its id with a plain GET that carries no token; the id is part of the
 * path.
 */
package com.veltenia.ulike.book.request;

import com.veltenia.ulike.base.Request;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class BookDetailRequest extends Request<Book> {

    private static final String URL_PATH = "/book/detail/%d";

    private long id;

    public BookDetailRequest(long id) {
        this.id = id;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        // %d formats the long id, so id 7 gives /book/detail/7.
        return new HttpGet("http://api.ulike.example:7890" + String.format(URL_PATH, id));
    }
}
