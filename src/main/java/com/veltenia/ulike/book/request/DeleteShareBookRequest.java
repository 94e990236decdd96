/*
 * Same id form field and token header as DeleteDownloadBookRequest, sent to the receive-side
 * delete path.
 */
package com.veltenia.ulike.book.request;

/** Removes an ask from this device's share list. */
public class DeleteShareBookRequest extends DeleteDownloadBookRequest {

    private static final String URL_PATH = "/needauth/bookreq/recv/delete";

    public DeleteShareBookRequest(long id, String token, Callbacks<Result> callbacks) {
        super(URL_PATH, id, token, callbacks);
    }
}
