/*
 * Holds one book record that Gson deserializes from a Douban book search reply, with nested cover
 * image URLs in three sizes. Only author_intro needs an explicit JSON name mapping. searchKey has
 * no mapping annotation and is left out of toString.
 */
package com.veltenia.ulike.douban;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DoubanBook implements Serializable {
    public String summary;
    @SerializedName(value = "author_intro")
    public String authorIntro;
    public String url;
    public String title;
    public String image;
    public Images images;
    public String searchKey;

    @Override
    public String toString() {
        return "DoubanBook{" +
                "summary='" + summary + '\'' +
                ", authorIntro='" + authorIntro + '\'' +
                ", url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", image='" + image + '\'' +
                ", images=" + images +
                '}';
    }

    /**
     * Maps the nested images object. Gson fills each size by matching the field names small, large
     * and medium.
     */
    public static class Images {
        public String small;
        public String large;
        public String medium;

        @Override
        public String toString() {
            return "Images{" +
                    "small='" + small + '\'' +
                    ", large='" + large + '\'' +
                    ", medium='" + medium + '\'' +
                    '}';
        }
    }
}
