/*
 * Posts a keyword to the merge search path and turns the response into ordered pairs of a
 * SearchResultKey and its book list. The JSON data is an object whose member names become the
 * keys. For each member, the first element of its value array is read as the book list, and those
 * books' owner and request counts are summed into the key. The returned list follows the order in
 * which the object's entries are iterated.
 */
package com.veltenia.ulike.search;

import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.veltenia.ulike.base.VolleyRequest;
import com.veltenia.ulike.book.request.Book;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchBookRequestV2 extends VolleyRequest<List<Pair<SearchResultKey, List<Book>>>> {

    private static final String URL_PATH = "/book/search/merge";
    /**
     * The TypeToken captures the generic List<Book> type, which a plain class literal cannot
     * carry, so Gson builds Book elements.
     */
    private static final Type BOOK_LIST_TYPE = new TypeToken<List<Book>>() {
    }.getType();
    private String keyword;

    public SearchBookRequestV2(String keyword, Callbacks<List<Pair<SearchResultKey, List<Book>>>> callback) {
        super(Method.POST, null, callback);
        this.keyword = keyword;
        setUrl(formatUrl());
    }

    private String formatUrl() {
        return "http://api.booksearch.example:7890" + URL_PATH;
    }

    @Override
    protected Map<String, String> postParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", keyword);
        return params;
    }

    @Override
    protected List<Pair<SearchResultKey, List<Book>>> convertDataElement(JsonElement data) {
        List<Pair<SearchResultKey, List<Book>>> result = new ArrayList<Pair<SearchResultKey, List<Book>>>();
        Set<Map.Entry<String, JsonElement>> set = data.getAsJsonObject().entrySet();
        Iterator<Map.Entry<String, JsonElement>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<String, JsonElement> entry = it.next();
            String key = entry.getKey();
            SearchResultKey resultKey = new SearchResultKey();
            resultKey.key = key;

            // Only index 0 of each value array is read and any further elements are ignored; a
            // value that is not an array, or an empty array, throws.
            JsonElement list = entry.getValue().getAsJsonArray().get(0);
            List<Book> bookList = gson.fromJson(list, BOOK_LIST_TYPE);
            // A null or empty list leaves both totals at zero, and a null list is still paired
            // with its key.
            if (bookList != null && bookList.size() > 0) {
                for (Book book : bookList) {
                    resultKey.ownerCount += book.ownerCount;
                    // downloadCount is summed from reqCount, e.g. two books with reqCount 3 and 5
                    // give 8.
                    resultKey.downloadCount += book.reqCount;
                }
            }
            Pair<SearchResultKey, List<Book>> pair = new Pair<SearchResultKey, List<Book>>(
                    resultKey, bookList);
            result.add(pair);
        }
        return result;
    }

}
