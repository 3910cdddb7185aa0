package com.ss.android.socialbase.downloader.downloader;

/** Wire form of DownloadEventListener: (task id, event code). */
interface IDownloadEventListener {
    void onEvent(int id, int code);
}
