/*
 * Each start intent carries a DownloadInfo parcel, and the service passes its id to the
 * LocalDownloadCache engine to cancel or resume the task. The instance registers itself in its
 * handler while it lives. Subclasses pick that handler by overriding handler().
 */
package com.ss.android.socialbase.downloader.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bytedance.bdtracker.DownloadInfo;
import com.ss.android.socialbase.downloader.impls.LocalDownloadCache;

/**
 * Runs the downloads that requests name: a request's task is recorded, unless it is already, and
 * started; a stop intent cancels the task it names.
 */
public class DownloadService extends Service {
    static final String ACTION_STOP = "com.ss.android.socialbase.downloader.STOP";
    static final String EXTRA_INFO = "download_info";

    protected DownloadServiceHandler<?> handler() {
        return DownloadComponents.getServiceHandler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering lets the handler make this service foreground in showNotification.
        handler().service = this;
    }

    @Override
    public void onDestroy() {
        handler().service = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a missing extra or an engine not yet built by init leaves the service
        // idle.
        DownloadInfo info = intent == null ? null : intent.getParcelableExtra(EXTRA_INFO);
        LocalDownloadCache engine = DownloadComponents.getLocalDownloadCache();
        if (info != null && engine != null) {
            if (ACTION_STOP.equals(intent.getAction())) {
                engine.cancelTask(info.getId());
            } else {
                // An already recorded task keeps its stored record, so the parcelled copy does not
                // overwrite progress made since.
                if (!DownloadComponents.getDownloadCache().isTaskRecorded(info.getId())) {
                    DownloadComponents.getDownloadCache().updateInfo(info);
                }
                engine.resumeTask(info.getId());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
