/*
 * Posts a cover URL, and optionally a title, for one or more books identified by md5. It uses the
 * Volley-based base class, which reports an Integer result through the supplied callbacks.
 */
package com.veltenia.ulike.book.request;

import com.veltenia.ulike.base.VolleyRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.util.Strings;

public class UpdateBookCoverRequest extends VolleyRequest<Integer> {

    private static final String URL_PATH = "/book/cover/update";

    private List<String> md5List;
    private String coverUrl;
    private String title;

    public UpdateBookCoverRequest(List<String> md5List, String coverUrl, String title,
            VolleyRequest.Callbacks<Integer> callbacks) {
        super(Method.POST, "http://api.ulike.example:7890" + URL_PATH, callbacks);
        this.md5List = md5List;
        this.coverUrl = coverUrl;
        this.title = title;
    }

    @Override
    protected Map<String, String> postParams() {
        Map<String, String> map = new HashMap<String, String>();
        // Several md5 values are joined into one comma-separated value, so [a, b] becomes "a,b". A
        // null or empty list leaves the md5 key out.
        if (md5List != null && md5List.size() > 0) {
            map.put("md5", Strings.join(",", md5List));
        }
        // cover_url is always put, even when coverUrl is null; alien_name is added only for a
        // non-null title.
        map.put("cover_url", coverUrl);
        if (title != null) {
            map.put("alien_name", title);
        }

        return map;
    }
}
