/*
 * Uploads a local book file as a multipart POST with the user's token. The file is sent together
 * with its name, md5, extension type and size as text parts. Result is the server's record of the
 * stored book: id, type, url, names, md5, size and two timestamps, exposed through getters and
 * setters. The two snapshot requests in this package parse their replies into the same Result
 * type.
 */
package com.veltenia.ulike.book.request;

import com.veltenia.ulike.base.Request;
import com.veltenia.ulike.book.LocalBook;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicHeader;

public class UploadBookRequest extends Request<UploadBookRequest.Result> {

    /**
     * The fields are private behind bean accessors. toString lists them in alphabetical order, not
     * in declaration order.
     */
    public static class Result {
        private long id;
        private int type;
        private String url;
        /**
         * names is a single String here, while Book.names is a List of strings.
         */
        private String names;
        private String md5;
        private long size;
        private long createTime;
        private long modifiedTime;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getNames() {
            return names;
        }

        public void setNames(String names) {
            this.names = names;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public long getModifiedTime() {
            return modifiedTime;
        }

        public void setModifiedTime(long modifiedTime) {
            this.modifiedTime = modifiedTime;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "createTime=" + createTime +
                    ", id=" + id +
                    ", md5='" + md5 + '\'' +
                    ", modifiedTime=" + modifiedTime +
                    ", names='" + names + '\'' +
                    ", size=" + size +
                    ", type=" + type +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    private static final String URL_PATH = "/needauth/upload/book/common";

    private LocalBook book;
    private String token;

    public UploadBookRequest(LocalBook book, String token) {
        this.book = book;
        this.token = token;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        HttpPost post = new HttpPost("http://api.ulike.example:7890" + URL_PATH);
        MultipartEntity entity = new MultipartEntity();
        // The file part is built from the path held by the LocalBook. The file's bytes are read
        // when the entity is written out, not at this point.
        File file = new File(book.getPath());
        entity.addPart("file", new FileBody(file));
        // StringBody's constructor declares UnsupportedEncodingException. If it is thrown, the
        // text parts not yet added are left out, and the request is still returned with whatever
        // parts were added.
        try {
            entity.addPart("name", new StringBody(book.getName()));
            entity.addPart("md5", new StringBody(book.getMd5()));
            // getExt is sent as text, so an ext of 3 goes out as "3".
            entity.addPart("type", new StringBody(String.valueOf(book.getExt())));
            entity.addPart("size", new StringBody(String.valueOf(book.getSize())));
        } catch (UnsupportedEncodingException e) {
            // ignore
        }

        post.setEntity(entity);
        // The token header is independent of the entity, so setting it after setEntity changes
        // nothing in the body.
        Header header = new BasicHeader("token", token);
        post.setHeader(header);
        return post;
    }
}
