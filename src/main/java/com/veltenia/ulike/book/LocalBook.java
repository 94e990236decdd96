/*
 * Value object for a scanned file whose equality and hash cover all five fields, so list lookups
 * such as MainActivity's merge treat two entries as the same book only when every field matches.
 */
package com.veltenia.ulike.book;

import java.util.Arrays;

/**
 * A book file on this device. ext is the {@link BookExt} number.
 */
public class LocalBook {
    private String name;
    private String path;
    private String md5;
    private long size;
    private int ext;

    public LocalBook(String name, String path, String md5, long size, int ext) {
        this.name = name;
        this.path = path;
        this.md5 = md5;
        this.size = size;
        this.ext = ext;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getMd5() {
        return md5;
    }

    public long getSize() {
        return size;
    }

    public int getExt() {
        return ext;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocalBook)) {
            return false;
        }
        LocalBook other = (LocalBook) o;
        return Arrays.equals(fields(), other.fields());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fields());
    }

    private Object[] fields() {
        // size and ext are boxed into Long and Integer, so Arrays.equals compares them by value;
        // e.g. two copies of one file at different paths are different books.
        return new Object[]{name, path, md5, size, ext};
    }
}
