/*
 * Builds a Douban book search GET for a title and turns the JSON reply into at most one
 * DoubanBook. The constructor URL-encodes the name once, and getHttpUriRequest fills it into the
 * query template. convert hands the parsed root to parseDoubanBook, which the Volley variant also
 * reuses.
 */
package com.veltenia.ulike.douban;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltenia.ulike.base.Request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class DoubanBookRequest extends Request<DoubanBook> {
    /**
     * count=1 asks for a single hit, and %s receives the already encoded query.
     */
    public static final String URL_PATH = "http://api.douban.com/v2/book/search?count=1&q=%s";
    private String name;

    public DoubanBookRequest(String name) {
        try {
            this.name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback to the raw name is not
            // expected to run.
            this.name = name;
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the books key is missing or the array is empty. Otherwise only the first
     * element is deserialized into type, so a reply with three books yields the first one.
     */
    public static DoubanBook parseDoubanBook(JsonObject root, Type type) {
        DoubanBook book = null;
        if (root.has("books")) {
            JsonArray books = root.get("books").getAsJsonArray();
            if (books != null && books.size() > 0) {
                JsonElement firstBook = books.get(0);
                book = gson.fromJson(firstBook, type);
            }
        }
        return book;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        return new HttpGet(String.format(URL_PATH, name));
    }

    @Override
    public DoubanBook convert(JsonElement rootElement) throws IOException {
        JsonObject root = rootElement.getAsJsonObject();
        return parseDoubanBook(root, getType());
    }
}
