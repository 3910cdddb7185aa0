package com.ss.android.socialbase.downloader.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bytedance.bdtracker.DownloadRequest;
import com.bytedance.bdtracker.DownloadTaskCleaner;

/**
 * Drives one download service: requests reach it as started intents, so they work before any bind;
 * a connection callback makes it bind the service as well.
 */
public class DownloadServiceHandler<T extends DownloadService> {
    private final Context context;
    private final Class<T> serviceClass;
    /** The service while it runs in this process; set by the service itself. */
    volatile DownloadService service;
    private volatile boolean notificationEnabled = true;

    public DownloadServiceHandler(Context context, Class<T> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    public void startRequest(DownloadRequest request) {
        send(request, null);
    }

    public void stopRequest(DownloadRequest request) {
        send(request, DownloadService.ACTION_STOP);
    }

    private void send(DownloadRequest request, String action) {
        if (request != null) {
            // A null action means start. The info crosses as a parcel.
            context.startService(new Intent(context, serviceClass).setAction(action)
                    .putExtra(DownloadService.EXTRA_INFO, request.getDownloadInfo()));
        }
    }

    /** Shown as the running service's foreground notification, and only while notifications are enabled. */
    public void showNotification(int id, Notification notification) {
        // While notifications are disabled nothing is posted, not even through the manager.
        if (!notificationEnabled || notification == null) {
            return;
        }
        DownloadService running = service;
        if (running != null) {
            // Without a running service the notification is posted plainly under the same id, so
            // stopForeground's clear still removes it.
            running.startForeground(id, notification);
        } else {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
        }
    }

    public void setNotificationEnabled(boolean enabled) {
        notificationEnabled = enabled;
    }

    public void stopForeground(int id) {
        DownloadService running = service;
        if (running != null) {
            // Removes the foreground notification. DownloadTaskCleaner also cancels any plain
            // notification posted under this id.
            running.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        }
        DownloadTaskCleaner.clear(id);
    }

    public void stopService() {
        // A service still bound with BIND_AUTO_CREATE keeps running until it is unbound.
        context.stopService(new Intent(context, serviceClass));
    }

    /** Binds the service and hands its connection on to the callback. */
    public void setServiceConnectionCallback(ServiceConnectionCallback callback) {
        // Each call makes a new binding. BIND_AUTO_CREATE creates the service if it is not
        // running.
        context.bindService(new Intent(context, serviceClass), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                callback.onServiceConnected(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Called when the service's process dies. The binding stays and connects again if
                // the service restarts.
                callback.onServiceDisconnected();
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
