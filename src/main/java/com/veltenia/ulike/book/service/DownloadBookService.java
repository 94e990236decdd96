/*
 * Background service that turns a push message into a book download. Each start builds a Task from
 * the PushData extra and the current login token. When the task ends it shows either the error or
 * the saved path, registers the file with the book store on success, and stops itself for that
 * start ID.
 */
package com.veltenia.ulike.book.service;

import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.google.inject.Inject;
import com.veltenia.ulike.Config;
import com.veltenia.ulike.book.BookStore;
import com.veltenia.ulike.download.BookDownloadTaskFragment;
import com.veltenia.ulike.push.PushData;
import com.veltenia.ulike.user.UserCenter;

import roboguice.service.RoboService;
import roboguice.util.Ln;

public class DownloadBookService extends RoboService {
    @Inject
    private UserCenter userCenter;
    @Inject
    private BookStore bookStore;


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        if (intent != null) {
            PushData pushData = (PushData) intent.getSerializableExtra("pushData");
            new Task(pushData, startId).exe();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class Task extends BookDownloadTask {
        private PushData pushData;
        private int startId;

        public Task(PushData pushData, int startId) {
            // The token is read once, when the task is built.
            super(pushData.bookName, pushData.bookDownloadKey, userCenter.getToken());
            this.pushData = pushData;
            this.startId = startId;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                Toast.makeText(DownloadBookService.this, "出错了: " + s, Toast.LENGTH_LONG).show();
            } else {
                // Built the same way BookDownloadTask names its file, so it points at the
                // downloaded book.
                String path = Config.BOOKS_DIR + "/" + pushData.bookName;
                Ln.d("book download path:" + path);
                Toast.makeText(DownloadBookService.this, "下载完毕: " + path, Toast.LENGTH_LONG).show();
                BookDownloadTaskFragment.saveDownloadedBook(path, bookStore);
            }
            // stopSelf with this start ID leaves the service running while a later start is still
            // pending.
            stopSelf(startId);
        }
    }
}
