package com.bytedance.bdtracker;

public class DownloadErrorReporter {
    /** Hands the error to the request's monitor, if it has one. */
    public static void reportError(DownloadRequest.Monitor monitor, DownloadInfo info, DownloadException e, int progress) {
        if (monitor != null) {
            monitor.onError(info, e, progress);
        }
    }
}
