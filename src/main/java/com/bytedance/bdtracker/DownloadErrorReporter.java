/*
 * Passes an error to the request's monitor; with a null monitor it does nothing.
 */
package com.bytedance.bdtracker;

public class DownloadErrorReporter {
    public static void reportError(DownloadRequest.Monitor monitor, DownloadInfo info, DownloadException e, int progress) {
        if (monitor != null) {
            monitor.onError(info, e, progress);
        }
    }
}
