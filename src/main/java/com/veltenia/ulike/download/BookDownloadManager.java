/*
 * Queues a book file download with the Android system DownloadManager, addressed by an md5 key,
 * and returns the id the system assigns.
 */
package com.veltenia.ulike.download;

import android.app.DownloadManager;
import android.net.Uri;

import com.google.inject.Inject;
import com.veltenia.ulike.user.UserCenter;

public class BookDownloadManager {
    private static final String URL = "http://api.books.example:7890/needauth/book/download?key=%s";
    @Inject
    private DownloadManager downloadManager;
    @Inject
    private UserCenter userCenter;

    public long downloadBook(String md5) {
        Uri uri = Uri.parse(String.format(URL, md5));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Restricted to Wi-Fi, so on mobile data the request waits in the queue.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setVisibleInDownloadsUi(true);
        // The server path requires authentication, so the current user token is sent in a custom
        // header.
        request.addRequestHeader("token", userCenter.getToken());
        request.setMimeType("text/plain");
        return downloadManager.enqueue(request);
    }
}
