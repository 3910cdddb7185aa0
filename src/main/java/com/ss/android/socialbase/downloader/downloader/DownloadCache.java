/*
 * Holds task records and each task's chunk list, both keyed by task id; removeDownloadInfo drops
 * the two together. Lookups by name or url filter the records in insertion order. Chunk updates
 * find a chunk by task id and index and change that object in place.
 */
package com.ss.android.socialbase.downloader.downloader;

import com.bytedance.bdtracker.DownloadChunk;
import com.bytedance.bdtracker.DownloadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The store of task records and their chunks, kept in memory. Every method locks the store.
 */
public class DownloadCache {
    /**
     * Insertion order keeps find results in the order tasks were first recorded. Putting an
     * existing id again keeps its place.
     */
    private final Map<Integer, DownloadInfo> infos = new LinkedHashMap<>();
    private final Map<Integer, List<DownloadChunk>> chunks = new HashMap<>();

    public synchronized DownloadInfo getDownloadInfo(int id) {
        return infos.get(id);
    }

    public List<DownloadInfo> getDownloadInfosByName(String name) {
        return find(info -> info.getName().equals(name));
    }

    public List<DownloadInfo> getDownloadInfosByUrl(String url) {
        return find(info -> info.getUrl().equals(url));
    }

    public List<DownloadInfo> getSuccessfulInfosByName(String name) {
        return find(info -> info.getName().equals(name) && info.getStatus() == DownloadInfo.STATUS_SUCCESSFUL);
    }

    private synchronized List<DownloadInfo> find(Predicate<DownloadInfo> filter) {
        // The filter runs under the lock and collects into a new list. The DownloadInfo objects in
        // that list are the stored ones, so setters on them change the store.
        return infos.values().stream().filter(filter).collect(Collectors.toList());
    }

    /** A copy of the task's chunk list, or null when it has none. */
    public synchronized List<DownloadChunk> getChunks(int id) {
        List<DownloadChunk> list = chunks.get(id);
        // The copy guards only the list: its chunks are the stored objects.
        return list == null ? null : new ArrayList<>(list);
    }

    public boolean isReady() {
        return true;
    }

    public void updateInfo(DownloadInfo info) {
        updateDownloadInfo(info);
    }

    public synchronized boolean updateDownloadInfo(DownloadInfo info) {
        if (info == null) {
            return false;
        }
        // Replaces any record with the same id, and ids come from url and save path.
        infos.put(info.getId(), info);
        return true;
    }

    public synchronized void removeDownloadInfo(int id) {
        infos.remove(id);
        chunks.remove(id);
    }

    /** Adds the chunk, or takes the place of the task's chunk with the same index. */
    public synchronized void saveChunk(DownloadChunk chunk) {
        List<DownloadChunk> list = chunks.computeIfAbsent(chunk.getId(), k -> new ArrayList<>());
        // A replaced chunk moves to the end, so list order is save order. Saving indexes 0, 1 and
        // 2, then 1 again, leaves 0, 2, 1.
        list.removeIf(c -> c.getIndex() == chunk.getIndex());
        list.add(chunk);
    }

    public synchronized void saveChunks(int id, List<DownloadChunk> list) {
        // Each chunk is filed under its own getId, not under the id argument.
        list.forEach(this::saveChunk);
    }

    public synchronized void replaceChunks(int id, List<DownloadChunk> list) {
        // Removing first makes the task's list exactly the given chunks, with no leftover indexes.
        chunks.remove(id);
        saveChunks(id, list);
    }

    /** Sets every chunk of the task back to no bytes read. */
    public synchronized void resetChunks(int id) {
        for (DownloadChunk chunk : chunks.getOrDefault(id, List.of())) {
            chunk.setCurrentBytes(0);
            chunk.setStatus(0);
        }
    }

    public synchronized boolean hasFailedChunk(int id) {
        return chunks.getOrDefault(id, List.of()).stream().anyMatch(c -> c.getStatus() == DownloadInfo.STATUS_FAILED);
    }

    private void update(int id, int index, Consumer<DownloadChunk> change) {
        // Not synchronized itself; each caller holds the lock. An unknown task or index changes
        // nothing.
        chunks.getOrDefault(id, List.of()).stream().filter(c -> c.getIndex() == index).forEach(change);
    }

    public synchronized void updateChunkProgress(int id, int index, long currentBytes) {
        update(id, index, c -> c.setCurrentBytes(currentBytes));
    }

    /** Chunks are not split further here, so subIndex is not used. */
    public synchronized void updateChunkLength(int id, int index, int subIndex, long length) {
        update(id, index, c -> c.setLength(length));
    }

    public synchronized void updateChunkStatus(int id, int index, int subIndex, int status) {
        update(id, index, c -> c.setStatus(status));
    }

    public synchronized boolean isTaskRecorded(int id) {
        return infos.containsKey(id);
    }

    public synchronized void clearAll() {
        infos.clear();
        chunks.clear();
    }
}
