/*
 * init builds every shared piece at once, all on the application context: a fresh cache, a
 * LocalDownloadCache over that same cache, and one service handler for each of the two service
 * classes. Calling init again replaces them with empty ones, dropping records and listeners. The
 * fields are volatile, so threads other than the one that called init see its writes.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import com.bytedance.bdtracker.DownloadEventListener;
import com.ss.android.socialbase.downloader.impls.LocalDownloadCache;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's start and registry. Until init runs, the getters answer null.
 */
public class DownloadComponents {
    private static volatile Context appContext;
    private static volatile boolean multiProcessEnabled;
    private static volatile DownloadCache downloadCache;
    private static volatile LocalDownloadCache localDownloadCache;
    private static volatile DownloadServiceHandler<DownloadService> serviceHandler;
    private static volatile DownloadServiceHandler<IndependentProcessDownloadService> independentServiceHandler;
    private static volatile List<DownloadEventListener> eventListeners;

    /** Starts the library in this process; multiProcessEnabled lets downloads run in the independent one. */
    public static synchronized void init(Context context, boolean multiProcessEnabled) {
        // The application context lives as long as the process, so a static field may hold it.
        appContext = context.getApplicationContext();
        DownloadComponents.multiProcessEnabled = multiProcessEnabled;
        // Copy-on-write lets callers of getEventListeners iterate while another thread adds a
        // listener.
        eventListeners = new CopyOnWriteArrayList<>();
        downloadCache = new DownloadCache();
        localDownloadCache = new LocalDownloadCache(downloadCache);
        serviceHandler = new DownloadServiceHandler<>(appContext, DownloadService.class);
        independentServiceHandler = new DownloadServiceHandler<>(appContext, IndependentProcessDownloadService.class);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isMultiProcessEnabled() {
        return multiProcessEnabled;
    }

    public static DownloadCache getDownloadCache() {
        return downloadCache;
    }

    public static LocalDownloadCache getLocalDownloadCache() {
        return localDownloadCache;
    }

    public static DownloadServiceHandler<DownloadService> getServiceHandler() {
        return serviceHandler;
    }

    public static DownloadServiceHandler<IndependentProcessDownloadService> getIndependentServiceHandler() {
        return independentServiceHandler;
    }

    public static int generateTaskId(String url, String savePath) {
        // String hashes depend only on content, so both processes derive the same id for the same
        // pair. Different pairs can still share an id.
        return Objects.hash(url, savePath);
    }

    public static void addEventListener(DownloadEventListener listener) {
        // Read once into a local; before init the listener is dropped.
        List<DownloadEventListener> listeners = eventListeners;
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    public static List<DownloadEventListener> getEventListeners() {
        return eventListeners;
    }
}
