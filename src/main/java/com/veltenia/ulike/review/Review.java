/*
 * Data for one review, as typed for responses, with an optional nested author that holds an id and
 * a nickname.
 */
package com.veltenia.ulike.review;

public class Review {
    public long id;
    public long bookid;
    public boolean anonymous;
    public double quality;
    public String createTime;
    public String comment;
    public DeviceView deviceView;
    public int star;

    public static class DeviceView {
        public long id;
        public String nickname;
    }

}
