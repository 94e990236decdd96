/*
 * Serializable holder for one book's data, returned by the detail call and nested in the list
 * results. Its fields are public and are read and written directly.
 */
package com.veltenia.ulike.book.request;

import java.io.Serializable;
import java.util.List;

public class Book implements Serializable {
    public long id;
    public List<String> names;
    public int type;
    public long size;
    public double quality;
    public String md5;
    public String summary;
    public int reqCount;
    public int ownerCount;
    public int star;
    /**
     * Starts as true, so an instance whose enabled field is never assigned reports itself as
     * enabled.
     */
    public boolean enabled = true;

    public String coverUrl;

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and print as 'null' when unset; names uses
        // List's own format.
        return "Book{" +
                "id=" + id +
                ", names=" + names +
                ", type=" + type +
                ", size=" + size +
                ", quality=" + quality +
                ", md5='" + md5 + '\'' +
                ", summary='" + summary + '\'' +
                ", reqCount=" + reqCount +
                ", ownerCount=" + ownerCount +
                ", star=" + star +
                ", enabled=" + enabled +
                ", coverUrl='" + coverUrl + '\'' +
                '}';
    }
}
