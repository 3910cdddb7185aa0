/*
 * Receives a service binder when a connection opens, and a notice when it closes.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.os.IBinder;

public interface ServiceConnectionCallback {
    void onServiceConnected(IBinder binder);

    void onServiceDisconnected();
}
