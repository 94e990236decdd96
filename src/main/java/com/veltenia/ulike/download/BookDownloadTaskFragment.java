/*
 * Runs and tracks book downloads from a retained fragment, keeping one task per download-list
 * result id, and records each finished file in the local book store. downloadBook starts a task
 * only when the map holds no live task for that id. Finishing, cancelling or cancel() put null
 * back so the same id can start again. On success the file under Config.BOOKS_DIR is saved via
 * saveDownloadedBook, and the target fragment is notified if it implements
 * OnBookDownloadedListener. onDestroy cancels running tasks and nulls the map, which the task
 * callbacks check.
 */
package com.veltenia.ulike.download;

import android.os.Bundle;
import android.widget.Toast;

import com.google.inject.Inject;
import com.veltenia.ulike.Config;
import com.veltenia.ulike.base.BaseFragment;
import com.veltenia.ulike.book.BookExt;
import com.veltenia.ulike.book.BookStatus;
import com.veltenia.ulike.book.BookStore;
import com.veltenia.ulike.book.LocalBook;
import com.veltenia.ulike.book.request.BookDownloadListRequest;
import com.veltenia.ulike.user.UserCenter;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.pocai.util.Md5Util;

import roboguice.util.Ln;

public class BookDownloadTaskFragment extends BaseFragment {
    /**
     * Maps result id to its running task. A null value means no task is active, which downloadBook
     * treats the same as a missing key.
     */
    private Map<Long, BookDownloadTask> taskMap = new HashMap<Long, BookDownloadTask>();
    @Inject
    private BookStore bookStore;
    @Inject
    private UserCenter userCenter;

    /**
     * Builds a LocalBook from the file's name, MD5, size and extension. It appends the book only
     * if listBooks has no equal entry, then rewrites the whole list and raises the new-book flag.
     * A missing file is only logged.
     */
    public static void saveDownloadedBook(String path, BookStore bookStore) {
        File bookFile = new File(path);
        if (!bookFile.exists()) {
            Ln.e(path + " does not exist");
        }
        else {
            String name = bookFile.getName();
            String md5 = Md5Util.getMD5(bookFile);
            long size = bookFile.length();
            int ext = BookExt.fromFileName(name).getExt();
            LocalBook localBook = new LocalBook(name, path, md5, size, ext);
            List<LocalBook> localBookList = bookStore.listBooks();
            if (!localBookList.contains(localBook)) {
                localBookList.add(localBook);
                bookStore.saveBooks(localBookList);
                // 最近下载有新书
                bookStore.setMyBookTipsFlag(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment, and with it taskMap and the running tasks, across configuration
        // changes such as rotation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Iterator<Map.Entry<Long, BookDownloadTask>> it = taskMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, BookDownloadTask> entry = it.next();
            BookDownloadTask task = entry.getValue();
            if (task != null) {
                task.cancel(false);
            }
        }
        // Nulled so task callbacks that arrive after destruction can tell the fragment is gone.
        taskMap = null;
    }

    public void downloadBook(BookDownloadListRequest.Result result) {
        BookDownloadTask task = taskMap.get(result.id);
        // A repeated request for an id that is already downloading is ignored.
        if (task == null) {
            BookDownloadTask newTask = new BookDownloadTask(result);
            taskMap.put(result.id, newTask);
            newTask.exe();
        }
    }

    public void cancel(BookDownloadListRequest.Result result) {
        BookDownloadTask task = taskMap.get(result.id);
        if (task != null) {
            task.cancel(false);
            // Stores null rather than removing the key, which downloadBook also reads as free.
            taskMap.put(result.id, null);
        }
    }

    /**
     * 下载书籍后的回调
     */
    public interface OnBookDownloadedListener {
        void onBookDownloaded();
    }

    private class BookDownloadTask extends com.veltenia.ulike.book.service.BookDownloadTask {
        private BookDownloadListRequest.Result result;

        public BookDownloadTask(BookDownloadListRequest.Result result) {
            // The first entry of book.names becomes the file name, which onPostExecute reuses to
            // build the saved path. The user token is read once, when the task is created.
            super(result.book.names.get(0), result.bookDownloadKey, userCenter.getToken());
            this.result = result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only the first value is used, as a percentage: 42 sets the model, the bar to 42 and
            // the text to "42%".
            int progress = values[0];
            result.progress = progress;
            if (result.progressBar != null) {
                result.progressBar.setProgress(progress);
            }
            if (result.progressText != null) {
                result.progressText.setText(progress + "%");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (taskMap != null && result != null) { // 有可能Activity已经被销毁了
                taskMap.put(result.id, null);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (taskMap != null) {
                taskMap.put(result.id, null); // 为了以后能再次开启下载任务
            }
            // The map entry is freed before this check, so the id can be downloaded again even
            // when no UI remains.
            if (getActivity() == null) { // Activity已经被销毁了, 所以直接退出
                return;
            }
            // A non-null string is an error message to show, and null means success.
            if (s != null) {
                Toast.makeText(getActivity(), "出错了: " + s, Toast.LENGTH_LONG).show();
            }
            else {
                String path = Config.BOOKS_DIR + "/" + result.book.names.get(0);
                Ln.d("book download path:" + path);
                Toast.makeText(getActivity(), "下载完毕: " + path, Toast.LENGTH_LONG).show();
                result.status = BookStatus.COMMENT.getStatus(); // 直接修改Model的值, 引起View的变化
                saveDownloadedBook(path, bookStore);
                // instanceof is false for a null target, so no listener is called when none was
                // set.
                if (getTargetFragment() instanceof OnBookDownloadedListener) {
                    ((OnBookDownloadedListener) getTargetFragment()).onBookDownloaded();
                }
            }
        }
    }
}
