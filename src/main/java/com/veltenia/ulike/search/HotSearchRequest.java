/*
 * Fetches the hot search terms as a list of strings with a plain GET to a fixed path.
 */
package com.veltenia.ulike.search;

import com.veltenia.ulike.base.Request;

import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class HotSearchRequest extends Request<List<String>> {

    private static final String URL_PATH = "/book/search/hot";

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        return new HttpGet("http://api.booksearch.example:7890" + URL_PATH);
    }
}
