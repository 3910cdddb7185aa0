/*
 * Runs downloads in this process. resumeTask records a task as running and starts a thread whose
 * download loop calls read up to the bound config's number of tries, then records success or
 * failure. Every status change goes through setStatus, which writes to the DownloadInfo, the
 * shared DownloadCache and the status map. stop marks the task's Run as stopped under the Run's
 * lock, and the thread checks that flag under the same lock before each file write and each status
 * write, so a paused or cancelled run cannot write bytes or a status afterward.
 */
package com.ss.android.socialbase.downloader.impls;

import static com.bytedance.bdtracker.DownloadInfo.*;

import com.bytedance.bdtracker.DownloadConfig;
import com.bytedance.bdtracker.DownloadException;
import com.bytedance.bdtracker.DownloadExtraInfo;
import com.bytedance.bdtracker.DownloadInfo;
import com.bytedance.bdtracker.DownloadMode;
import com.bytedance.bdtracker.DownloadSpeedInfo;
import com.bytedance.bdtracker.DownloadStatusInfo;
import com.ss.android.socialbase.downloader.downloader.DownloadCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download engine of this process. A task is the DownloadInfo recorded in the DownloadCache;
 * each running task has a thread that GETs its URL into savePath/name, asking only for the missing
 * bytes when some are already on disk.
 */
public class LocalDownloadCache {
    private final DownloadCache cache;
    /**
     * One Run per task id; a later resume replaces it, so the running check and the speed see only
     * the latest run.
     */
    private final Map<Integer, Run> runs = new ConcurrentHashMap<>();
    private final Map<Integer, DownloadConfig> configs = new ConcurrentHashMap<>();
    private final Map<Integer, DownloadMode> modes = new ConcurrentHashMap<>();
    private final Map<Integer, DownloadStatusInfo> statusInfos = new ConcurrentHashMap<>();
    private final Map<Integer, DownloadExtraInfo> extraInfos = new ConcurrentHashMap<>();

    /** One run of a task's thread; its lock orders the thread's writes against a stop. */
    private static class Run {
        final long start = System.currentTimeMillis();
        /**
         * Stays 0 while the run is going; setStatus sets it at the run's first non-running status.
         */
        volatile long end;
        /**
         * Counts only the bytes this run wrote, not those already on disk when it began.
         */
        volatile long bytes;
        volatile boolean stopped;
    }

    public LocalDownloadCache(DownloadCache cache) {
        this.cache = cache;
    }

    public DownloadInfo getDownloadInfo(int id) {
        return cache.getDownloadInfo(id);
    }

    public boolean isDownloading(int id) {
        return hasStatus(id, STATUS_RUNNING);
    }

    /**
     * Asks the Run, not the stored status: true only between the thread's start and its end or a
     * stop.
     */
    public boolean isRunningTask(int id) {
        Run run = runs.get(id);
        return run != null && run.end == 0 && !run.stopped;
    }

    public boolean isDownloadSuccessful(int id) {
        return hasStatus(id, STATUS_SUCCESSFUL);
    }

    private boolean hasStatus(int id, int status) {
        DownloadInfo info = cache.getDownloadInfo(id);
        return info != null && info.getStatus() == status;
    }

    public List<DownloadInfo> getSuccessfulInfosByUrl(String url) {
        List<DownloadInfo> found = cache.getDownloadInfosByUrl(url);
        // Drops the non-successful entries from the list the cache returned and hands that same
        // list back.
        found.removeIf(info -> info.getStatus() != STATUS_SUCCESSFUL);
        return found;
    }

    /** Starts the task from the bytes already on disk, unless it is running. */
    public synchronized void resumeTask(int id) {
        DownloadInfo info = cache.getDownloadInfo(id);
        // The method lock keeps two concurrent resumes from both passing this check and starting
        // two threads on one file. A paused, cancelled or failed task passes, since its run has
        // ended or been stopped.
        if (info == null || isRunningTask(id)) {
            return;
        }
        Run run = new Run();
        // The old thread keeps its own Run object, so replacing it here does not lift that run's
        // stopped flag.
        runs.put(id, run);
        setStatus(run, info, STATUS_RUNNING, null);
        new Thread(() -> download(run, info), "download-" + id).start();
    }

    public void pauseTask(int id) {
        stop(id, STATUS_PAUSED);
    }

    public void pauseAll() {
        // Goes over every id that ever had a run; stop changes the status only for those still
        // active.
        for (int id : runs.keySet()) {
            pauseTask(id);
        }
    }

    /** Stops the task and keeps its record and bytes. */
    public void cancelTask(int id) {
        stop(id, STATUS_CANCELED);
    }

    /** Stops the task and drops its record, chunks and file. */
    public void deleteTask(int id) {
        DownloadInfo info = cache.getDownloadInfo(id);
        // The info is fetched before stopping because its path and name are needed for the file
        // after the record is removed.
        stop(id, STATUS_CANCELED);
        if (info != null) {
            cache.removeDownloadInfo(id);
            new File(info.getSavePath(), info.getName()).delete();
        }
    }

    public void removeTasks(List<String> urls) {
        for (String url : urls) {
            cache.getDownloadInfosByUrl(url).forEach(info -> deleteTask(info.getId()));
        }
    }

    public void restartTask(int id) {
        DownloadInfo info = cache.getDownloadInfo(id);
        if (info != null) {
            // Cancelling first makes the old thread stop writing before the file is deleted;
            // resumeTask then finds no file, sends no Range and starts from byte 0.
            stop(id, STATUS_CANCELED);
            new File(info.getSavePath(), info.getName()).delete();
            info.setCurrentBytes(0);
            resumeTask(id);
        }
    }

    /** Records the task as waiting, without starting it. */
    public void reserveTask(int id) {
        DownloadInfo info = cache.getDownloadInfo(id);
        if (info != null) {
            // No Run is passed, so this write is never skipped; stop later treats a WAITING task
            // as active.
            setStatus(null, info, STATUS_WAITING, null);
        }
    }

    /** A SUB-mode config does not replace one bound in another mode. */
    public void bindDownloadConfig(int id, int i2, DownloadConfig config, DownloadMode mode, boolean z) {
        DownloadMode bound = modes.get(id);
        // Example: MAIN then SUB keeps the MAIN config, SUB then SUB replaces it, SUB then MAIN
        // replaces it, and a null config is ignored.
        if (config == null || (mode == DownloadMode.SUB && bound != null && bound != DownloadMode.SUB)) {
            return;
        }
        configs.put(id, config);
        modes.put(id, mode);
    }

    public void startDownload(int id, int i2, DownloadConfig config, DownloadMode mode, boolean z) {
        // Bound before the thread starts, because download reads the config once at its start to
        // count its tries.
        bindDownloadConfig(id, i2, config, mode, z);
        resumeTask(id);
    }

    public DownloadStatusInfo getDownloadStatus(int id) {
        return statusInfos.get(id);
    }

    public void setStatusInfo(int id, DownloadStatusInfo statusInfo) {
        statusInfos.put(id, statusInfo);
    }

    public DownloadSpeedInfo getDownloadSpeedInfo(int id) {
        Run run = runs.get(id);
        // Elapsed time runs to now while the run goes and stops at end once it is over, so a
        // finished run's speed does not keep falling.
        return run == null ? null : new DownloadSpeedInfo(run.bytes, (run.end == 0 ? System.currentTimeMillis() : run.end) - run.start);
    }

    public DownloadExtraInfo getDownloadExtraInfo(int id) {
        return extraInfos.get(id);
    }

    /** Stops the task's run; the status changes only for a task that was running or waiting. */
    private void stop(int id, int status) {
        DownloadInfo info = cache.getDownloadInfo(id);
        Run run = runs.get(id);
        boolean active = false;
        if (run != null) {
            // Testing and setting the flag under the run's lock means a thread in the middle of a
            // write finishes that buffer first and then sees the flag.
            synchronized (run) {
                active = run.end == 0 && !run.stopped;
                run.stopped = true;
            }
        }
        // A WAITING task has no active run but still takes the new status; a finished, failed or
        // already stopped task keeps its status.
        if (info != null && (active || info.getStatus() == STATUS_WAITING)) {
            // No Run is passed, since the flag just set would otherwise drop this write.
            setStatus(null, info, status, null);
        }
    }

    /** Records a status, unless the run it comes from has been stopped. */
    private void setStatus(Run run, DownloadInfo info, int status, String error) {
        if (run != null) {
            synchronized (run) {
                // A stopped run's late SUCCESSFUL or FAILED is dropped, so it cannot overwrite the
                // PAUSED or CANCELED that stop wrote.
                if (run.stopped) {
                    return;
                }
                // Any status other than RUNNING marks the run's end, which isRunningTask and the
                // speed read.
                if (status != STATUS_RUNNING) {
                    run.end = System.currentTimeMillis();
                }
            }
        }
        info.setStatus(status);
        cache.updateInfo(info);
        statusInfos.put(info.getId(), new DownloadStatusInfo(status, error));
    }

    private void download(Run run, DownloadInfo info) {
        DownloadConfig config = configs.get(info.getId());
        // No bound config means one try; a config with retryCount 2 gives three.
        int tries = config == null ? 1 : 1 + config.retryCount();
        for (int i = 1; ; i++) {
            try {
                // Each retry calls read again, which measures the file anew, so it asks only for
                // the bytes not yet written.
                read(run, info);
                setStatus(run, info, STATUS_SUCCESSFUL, null);
                return;
            } catch (Exception e) {
                if (i >= tries) {
                    // The last exception's message becomes the status error, such as "HTTP 404
                    // for" and the URL, from read.
                    setStatus(run, info, STATUS_FAILED, e.getMessage());
                    return;
                }
            }
        }
    }

    private void read(Run run, DownloadInfo info) throws Exception {
        File file = new File(info.getSavePath(), info.getName());
        // length() is 0 for a missing file, so a first run sends no Range header.
        long have = file.length();
        HttpURLConnection connection = (HttpURLConnection) new URL(info.getUrl()).openConnection();
        if (have > 0) {
            connection.setRequestProperty("Range", "bytes=" + have + "-");
        }
        int code = connection.getResponseCode();
        // Codes of 400 and up throw, so download retries or fails; a 404 throws a
        // DownloadException carrying 404.
        if (code >= 400) {
            throw new DownloadException(code, "HTTP " + code + " for " + info.getUrl());
        }
        // Only 206 means the server honoured the Range; a 200 carries the whole body, so the file
        // is rewritten from byte 0.
        boolean append = code == HttpURLConnection.HTTP_PARTIAL;
        if (!append) {
            have = 0;
        }
        extraInfos.put(info.getId(), new DownloadExtraInfo(connection.getContentType()));
        file.getParentFile().mkdirs();
        OutputStream out;
        // Opening under the lock after the check keeps a stop that lands while connecting from
        // truncating or extending the file.
        synchronized (run) {
            if (run.stopped) {
                // Returning normally makes download record SUCCESSFUL, which setStatus then drops
                // because the run is stopped.
                return;
            }
            out = new FileOutputStream(file, append);
        }
        try (InputStream in = connection.getInputStream(); out) {
            // Total is the bytes kept plus the reply's length: 1024 on disk and a 31744-byte 206
            // reply give 32768. An unknown length of -1 gives 0, fixed after the loop.
            info.setTotalBytes(connection.getContentLengthLong() < 0 ? 0 : have + connection.getContentLengthLong());
            info.setCurrentBytes(have);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                synchronized (run) {
                    if (run.stopped) {
                        return;
                    }
                    // The write, both counters and the record update share one hold of the lock,
                    // so after a pause the recorded bytes match the file length.
                    out.write(buffer, 0, n);
                    run.bytes += n;
                    info.setCurrentBytes(info.getCurrentBytes() + n);
                    cache.updateInfo(info);
                }
            }
        }
        // With no length from the server, the total becomes the count of bytes received once the
        // stream ends.
        if (info.getTotalBytes() == 0) {
            info.setTotalBytes(info.getCurrentBytes());
        }
    }
}
