/*
 * Asks the server, without a token, whether a book with the given md5 is already stored, and turns
 * the reply into a Boolean.
 */
package com.veltenia.ulike.book.request;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltenia.ulike.base.Request;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class CheckBookExistsRequest extends Request<Boolean> {

    private static final String URL_PATH = "/book/exists";

    private String md5;

    public CheckBookExistsRequest(String md5) {
        this.md5 = md5;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        Uri.Builder builder = Uri.parse("http://api.ulike.example:7890" + URL_PATH).buildUpon();
        // appendQueryParameter encodes the value, so the md5 is carried safely as a query
        // parameter.
        builder.appendQueryParameter("md5", md5);

        return new HttpGet(builder.toString());
    }

    @Override
    protected Boolean convertDataElement(JsonElement data) {
        JsonObject json = data.getAsJsonObject();
        // The reply data is an object keyed by the md5 that was sent. If that key is absent, get
        // returns null and getAsBoolean then throws.
        return json.get(md5).getAsBoolean();
    }
}
