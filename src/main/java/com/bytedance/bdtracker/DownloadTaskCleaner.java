/*
 * Cancels the system notification whose id is the task id. Until DownloadComponents.init has
 * stored a context, clear does nothing.
 */
package com.bytedance.bdtracker;

import android.app.NotificationManager;
import android.content.Context;

import com.ss.android.socialbase.downloader.downloader.DownloadComponents;

public class DownloadTaskCleaner {
    /** Removes the task's notification. */
    public static void clear(int id) {
        Context context = DownloadComponents.getAppContext();
        if (context != null) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        }
    }
}
