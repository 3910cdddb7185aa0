/*
 * Hands out two lazily made handlers, one for this process and one for the independent service,
 * under a class-wide lock. Both are dropped whenever DownloadComponents reports a different
 * DownloadCache, so the next call after an init builds fresh ones.
 */
package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.downloader.DownloadCache;
import com.ss.android.socialbase.downloader.downloader.DownloadComponents;
import com.ss.android.socialbase.downloader.downloader.DownloadHandler;

/**
 * Gives the handler of this process or of the independent one, each made once for each start of the
 * library.
 */
public class DownloadHandlerFactory {
    private static DownloadCache madeFor;
    private static DownloadHandler localHandler;
    private static DownloadHandler independentHandler;

    public static synchronized DownloadHandler getHandler(boolean independent) {
        // The cache is compared by identity, so a new cache object clears both handlers even if it
        // holds the same data.
        if (madeFor != DownloadComponents.getDownloadCache()) {
            madeFor = DownloadComponents.getDownloadCache();
            localHandler = null;
            independentHandler = null;
        }
        if (!independent) {
            if (localHandler == null) {
                localHandler = new LocalDownloaderImpl();
            }
            return localHandler;
        }
        if (independentHandler == null) {
            // Without multi-process support the independent handler is a LocalDownloaderImpl made
            // with true, not a remote one.
            independentHandler = DownloadComponents.isMultiProcessEnabled() ? new RemoteDownloaderImpl() : new LocalDownloaderImpl(true);
        }
        return independentHandler;
    }
}
