/*
 * Background service that runs a BookShareTask for each push message it is started with, supplying
 * the book details from the PushData extra, the current login token and the injected book store,
 * and shows the task's returned message as a short toast.
 */
package com.veltenia.ulike.book.service;

import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.google.inject.Inject;
import com.veltenia.ulike.book.BookStore;
import com.veltenia.ulike.push.PushData;
import com.veltenia.ulike.user.UserCenter;

import roboguice.service.RoboService;

public class ShareBookService extends RoboService {
    @Inject
    private BookStore bookStore;

    @Inject
    private UserCenter userCenter;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        if (intent != null) {
            PushData pushData = (PushData) intent.getSerializableExtra("pushData");
            new Task(pushData).exe();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class Task extends BookShareTask {

        public Task(PushData pushData) {
            super(pushData.bookName, pushData.md5, pushData.bookId, pushData.senderId, userCenter.getToken(), bookStore);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                // BookShareTask returns its success text too, so a toast appears on success and on
                // failure; only a null message shows nothing.
                Toast.makeText(ShareBookService.this, s, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
