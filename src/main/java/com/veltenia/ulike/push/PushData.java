/*
 * Serializable holder for one pushed book offer. It records the book, its size and type, who sent
 * it and who approved it, and how to fetch it through a url, a digest and a download key. toString
 * lists every field for logging.
 */
package com.veltenia.ulike.push;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushData implements Serializable {
    public long bookId;
    public String bookName;
    public long bookSize;
    public int bookType;
    public long senderId;
    public String senderNickname;
    public long aprverId;
    public String aprverNickname;
    public String url;
    /**
     * Gson fills this field from the JSON key "bookMd5", so renaming the Java field keeps that
     * mapping.
     */
    @SerializedName("bookMd5")
    public String md5;
    public String bookDownloadKey;

    @Override
    public String toString() {
        return "PushData{" +
                "bookId=" + bookId +
                ", bookName='" + bookName + '\'' +
                ", bookSize=" + bookSize +
                ", bookType=" + bookType +
                ", senderId=" + senderId +
                ", senderNickname='" + senderNickname + '\'' +
                ", aprverId=" + aprverId +
                ", aprverNickname='" + aprverNickname + '\'' +
                ", url='" + url + '\'' +
                ", md5='" + md5 + '\'' +
                ", bookDownloadKey='" + bookDownloadKey + '\'' +
                '}';
    }
}
