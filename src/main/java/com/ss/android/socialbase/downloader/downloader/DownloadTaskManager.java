/*
 * One process-wide instance keeps synced task ids in a concurrent set, so adding an id twice or
 * removing an absent id does nothing. getInstance ignores its context.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps which tasks the independent process has synced. */
public class DownloadTaskManager {
    private static final DownloadTaskManager INSTANCE = new DownloadTaskManager();
    final Set<Integer> syncedTasks = ConcurrentHashMap.newKeySet();

    public static DownloadTaskManager getInstance(Context context) {
        return INSTANCE;
    }

    public void onTaskSynced(int id) {
        syncedTasks.add(id);
    }

    public void onTaskUnsynced(int id) {
        syncedTasks.remove(id);
    }
}
