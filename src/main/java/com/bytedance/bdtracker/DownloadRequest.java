package com.bytedance.bdtracker;

/**
 * A caller's request to download one task, with the callback that hears of its errors.
 */
public class DownloadRequest {
    /**
     * Reached through DownloadErrorReporter, which skips a null monitor.
     */
    public interface Monitor {
        void onError(DownloadInfo info, DownloadException e, int progress);
    }

    private final DownloadInfo downloadInfo;
    /**
     * Only the info goes into the service intent. The monitor stays in this process.
     */
    private final Monitor monitor;

    public DownloadRequest(DownloadInfo downloadInfo, Monitor monitor) {
        this.downloadInfo = downloadInfo;
        this.monitor = monitor;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public Monitor getMonitor() {
        return monitor;
    }
}
