/*
 * Group header for merged search results: the matched key plus owner and download totals summed
 * over its books.
 */
package com.veltenia.ulike.search;

public class SearchResultKey {
    public String key;
    public int ownerCount;
    public int downloadCount;
}
