package com.ss.android.socialbase.downloader.downloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A flagged task has priority 1, any other 0; the last priority answered for each task is cached. */
public class TaskPriorityRegistry {
    private static final TaskPriorityRegistry INSTANCE = new TaskPriorityRegistry();
    private final Map<Integer, Boolean> flags = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> cachedPriorities = new ConcurrentHashMap<>();

    public static TaskPriorityRegistry getInstance() {
        return INSTANCE;
    }

    public void setTaskFlag(int id, boolean flag) {
        flags.put(id, flag);
    }

    public int getTaskPriority(int id) {
        // A task never flagged, or flagged false, gets 0.
        int priority = Boolean.TRUE.equals(flags.get(id)) ? 1 : 0;
        // The cache is written only here, so setTaskFlag alone does not change getCachedPriority
        // until the priority is asked for again.
        cachedPriorities.put(id, priority);
        return priority;
    }

    /** -1 for a task whose priority was never answered. */
    public int getCachedPriority(int id) {
        Integer priority = cachedPriorities.get(id);
        return priority == null ? -1 : priority;
    }
}
