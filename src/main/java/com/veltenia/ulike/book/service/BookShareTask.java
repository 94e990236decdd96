/*
 * Shares a local book identified by its MD5 and then approves the share on the server. The server
 * is first asked whether a file with that MD5 exists. If not, the book store is scanned for a
 * local book with the same MD5 and that book is uploaded; with no local match the task stops
 * before approving. The result is a user-facing message: the success text, the not-found text, or
 * an IOException's message.
 */
package com.veltenia.ulike.book.service;

import android.support.v4.content.ConcurrentTask;

import com.veltenia.ulike.book.BookStore;
import com.veltenia.ulike.book.LocalBook;
import com.veltenia.ulike.book.request.ApproveBookRequest;
import com.veltenia.ulike.book.request.CheckBookExistsRequest;
import com.veltenia.ulike.book.request.UploadBookRequest;

import java.io.IOException;
import java.util.List;

import roboguice.util.Ln;

public class BookShareTask extends ConcurrentTask<Void, Void, String> {
    private long bookId;
    private long senderId;
    private String token;
    private BookStore bookStore;
    private String md5;
    private String bookName;

    public BookShareTask(String bookName, String md5, long bookId, long senderId, String token, BookStore bookStore) {
        this.bookName = bookName;
        this.md5 = md5;
        this.bookId = bookId;
        this.senderId = senderId;
        this.token = token;
        this.bookStore = bookStore;
    }

    @Override
    protected String doInBackground(Void... params) {
        String message = "上传书籍成功！";
        try {
            // check if book exists
            CheckBookExistsRequest checkBookExistsRequest = new CheckBookExistsRequest(md5);
            boolean exists = checkBookExistsRequest.execute();
            Ln.d(bookName + " exists:" + exists);

            if (!exists) {
                LocalBook localBook = null;
                List<LocalBook> books = bookStore.listBooks();
                for (LocalBook book : books) {
                    // The first match wins; other local books with the same MD5 are ignored.
                    if (book.getMd5().equals(md5)) {
                        localBook = book;
                        break;
                    }
                }
                if (localBook != null) {
                    UploadBookRequest uploadBookRequest = new UploadBookRequest(localBook, token);
                    uploadBookRequest.execute();
                } else {
                    return "书籍不存在";
                }
            }

            // Runs only once the file is on the server, either already present or just uploaded.
            ApproveBookRequest approveBookRequest = new ApproveBookRequest(bookId, senderId, token);
            approveBookRequest.execute();
        } catch (IOException e) {
            e.printStackTrace();
            // Any failing request, including the upload, lands here and skips the remaining steps.
            message = e.getMessage();
        }
        return message;
    }
}
