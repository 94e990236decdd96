/*
 * Reacts to a DownloadManager completion broadcast by logging the id, showing a short toast, and
 * opening then closing the downloaded file.
 */
package com.veltenia.ulike.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.inject.Inject;

import java.io.IOException;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

public class DownloadCompleteReceiver extends RoboBroadcastReceiver {
    @Inject
    private DownloadManager downloadManager;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        super.handleReceive(context, intent);
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // -1 is the default when the extra is absent, so broadcasts without an id do nothing.
        if (downloadId > -1) {
            Ln.d("download(id:%d) complete!", downloadId);
            Toast.makeText(context, "下载完毕", Toast.LENGTH_SHORT).show();
            try {
                // Throws FileNotFoundException, an IOException, when the download has no readable
                // file, and that case is only logged.
                downloadManager.openDownloadedFile(downloadId).close();
            } catch (IOException e) {
                Ln.e(e);
            }
        }
    }
}
