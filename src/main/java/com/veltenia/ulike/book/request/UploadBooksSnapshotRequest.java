/*
 * Sends the metadata of many local books in one call to the device book list path. The constructor
 * copies each LocalBook's name, md5, size and ext into a Params object. getHttpUriRequest then
 * serializes the whole list as JSON into a single form field named list.
 */
package com.veltenia.ulike.book.request;

import com.veltenia.ulike.Consts;
import com.veltenia.ulike.base.Request;
import com.veltenia.ulike.book.LocalBook;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class UploadBooksSnapshotRequest extends Request<UploadBookRequest.Result> {

    /**
     * Holds the fields sent for each book; with default Gson naming, its field names become the
     * JSON keys.
     */
    private static class Params {
        public String name;
        public String md5;
        public long size;
        public int type;
    }

    private static final String URL_PATH = "/needauth/device/book/list/add";

    private List<Params> paramsList = new ArrayList<Params>();
    private String token;

    /**
     * Values are copied at construction, so later changes to a LocalBook are not sent. An empty
     * books list yields an empty JSON array.
     */
    public UploadBooksSnapshotRequest(List<LocalBook> books, String token) {
        for (LocalBook book : books) {
            Params p = new Params();
            p.name = book.getName();
            p.md5 = book.getMd5();
            p.size = book.getSize();
            p.type = book.getExt();
            paramsList.add(p);
        }

        this.token = token;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("list", Consts.GSON.toJson(paramsList)));


        HttpUriRequest r = buildFormEntityRequest("http://api.ulike.example:7890" + URL_PATH, params);
        Header header = new BasicHeader("token", token);
        r.setHeader(header);
        return r;
    }
}
