/*
 * Performs the same Douban search as DoubanBookRequest through Volley. The keyword is encoded in
 * the constructor, and the URL is set after the super call because it depends on that encoded
 * value. convert decodes the raw bytes before sharing parseDoubanBook.
 */
package com.veltenia.ulike.douban;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonObject;
import com.veltenia.ulike.base.VolleyRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DoubanBookVolleyRequest extends VolleyRequest<DoubanBook> {
    private String keyword;

    public DoubanBookVolleyRequest(String keyword, Callbacks<DoubanBook> callbacks) {
        // The URL is null here because keyword is not encoded yet; setUrl at the end of the
        // constructor supplies it.
        super(Method.GET, null, callbacks);
        try {
            this.keyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            this.keyword = keyword;
            e.printStackTrace();
        }
        setUrl(formatUrl());
    }

    private String formatUrl() {
        return String.format(DoubanBookRequest.URL_PATH, keyword);
    }

    @Override
    protected DoubanBook convert(NetworkResponse response) throws IOException {
        // Decodes the body with the charset named in the response headers, not a fixed one.
        String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JsonObject root = parser.parse(json).getAsJsonObject();
        return DoubanBookRequest.parseDoubanBook(root, getType());
    }
}
