/*
 * Logs each download id carried by a DownloadManager notification-click broadcast and takes no
 * other action.
 */
package com.veltenia.ulike.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

public class DownloadNotificationClickedReceiver extends RoboBroadcastReceiver {
    @Inject
    private DownloadManager downloadManager;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        super.handleReceive(context, intent);
        // The system puts the ids of the downloads behind the clicked notification in this extra.
        long[] downloadIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
        for (long id : downloadIds) {
            Ln.d("download id:%d", id);
        }
    }
}
