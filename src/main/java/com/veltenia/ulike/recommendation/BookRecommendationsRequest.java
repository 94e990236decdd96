/*
 * GET request for the books recommended for a given book id, typed to return a list of Book.
 */
package com.veltenia.ulike.recommendation;

import com.veltenia.ulike.base.Request;
import com.veltenia.ulike.book.request.Book;

import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class BookRecommendationsRequest extends Request<List<Book>> {

    /**
     * The id fills %d. For example, id 42 gives "/book/recommend/42", which is appended to the
     * fixed server base.
     */
    private static final String URL_PATH = "/book/recommend/%d";
    private long id;

    public BookRecommendationsRequest(long id) {
        this.id = id;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        return new HttpGet("http://api.bookserver.example:7890" + String.format(URL_PATH, id));
    }
}
