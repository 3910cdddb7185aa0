package com.bytedance.bdtracker;

import com.ss.android.socialbase.downloader.downloader.DownloadComponents;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadUtils {
    /**
     * An empty list gives 0. Chunks at 100 and 250 bytes give 350.
     */
    public static long getTotalDownloadedBytes(List<DownloadChunk> chunks) {
        long total = 0;
        for (DownloadChunk chunk : chunks) {
            total += chunk.getCurrentBytes();
        }
        return total;
    }

    /** True when bytes are recorded but the file that held them is gone. */
    public static boolean needsRestart(int progress, String savePath, String name) {
        // Progress 0 never asks for a restart, even when no file exists.
        return progress > 0 && !new File(savePath, name).exists();
    }

    /** Chunk records live in both processes only when downloads run in an independent one. */
    public static boolean needsChunkSync() {
        return DownloadComponents.isMultiProcessEnabled();
    }

    /**
     * Builds new instances, so setters on the copies leave the stored chunks unchanged.
     */
    public static List<DownloadChunk> copyChunks(List<DownloadChunk> chunks) {
        List<DownloadChunk> copy = new ArrayList<>();
        for (DownloadChunk c : chunks) {
            copy.add(new DownloadChunk(c.getId(), c.getIndex(), c.getCurrentBytes(), c.getLength(), c.getStatus()));
        }
        return copy;
    }
}
