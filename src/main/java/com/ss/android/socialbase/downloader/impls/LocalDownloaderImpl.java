/*
 * Serves download-handler calls inside the current process by forwarding them to component
 * singletons that are fetched once at construction. Task control and live status go to the local
 * download cache, stored records and chunk rows go to the download cache, and notifications and
 * request start/stop go to a service handler. Most forwards test their target for null and then do
 * nothing or return 0, false or null, while the chunk and record methods call the download cache
 * directly. Event listeners and task priorities live in process-wide registries, not in the
 * instance.
 */
package com.ss.android.socialbase.downloader.impls;

import android.app.Notification;

import com.bytedance.bdtracker.DownloadMode;
import com.bytedance.bdtracker.DownloadExtraInfo;
import com.bytedance.bdtracker.DownloadConfig;
import com.bytedance.bdtracker.DownloadStatusInfo;
import com.bytedance.bdtracker.DownloadSpeedInfo;
import com.bytedance.bdtracker.DownloadEventListener;
import com.bytedance.bdtracker.DownloadException;
import com.bytedance.bdtracker.DownloadTaskCleaner;
import com.bytedance.bdtracker.DownloadChunk;
import com.bytedance.bdtracker.DownloadInfo;
import com.bytedance.bdtracker.DownloadRequest;
import com.bytedance.bdtracker.DownloadErrorReporter;
import com.bytedance.bdtracker.DownloadUtils;
import com.ss.android.socialbase.downloader.downloader.DownloadCache;
import com.ss.android.socialbase.downloader.downloader.DownloadComponents;
import com.ss.android.socialbase.downloader.downloader.DownloadHandler;
import com.ss.android.socialbase.downloader.downloader.DownloadServiceHandler;
import com.ss.android.socialbase.downloader.downloader.TaskPriorityRegistry;

import java.util.List;

public class LocalDownloaderImpl implements DownloadHandler {
    /**
     * All three are read from DownloadComponents once and are final, so replacing a component in
     * DownloadComponents later is not seen by an existing instance.
     */
    private final DownloadServiceHandler serviceHandler;
    private final DownloadCache downloadCache;
    private final LocalDownloadCache localCache;

    public LocalDownloaderImpl() {
        this(false);
    }

    /**
     * @param independent whether to use the service handler of the independent process
     */
    public LocalDownloaderImpl(boolean independent) {
        this.localCache = DownloadComponents.getLocalDownloadCache();
        this.downloadCache = DownloadComponents.getDownloadCache();
        // The independent flag only chooses which service handler is used; both caches come from
        // the same getters either way, and RemoteDownloaderImpl obtains its handler from
        // getIndependentServiceHandler too.
        if (!independent) {
            this.serviceHandler = DownloadComponents.getServiceHandler();
        } else {
            this.serviceHandler = DownloadComponents.getIndependentServiceHandler();
        }
    }

    @Override
    public void pauseTask(int id) {
        if (this.localCache != null) {
            this.localCache.pauseTask(id);
        }
    }

    @Override
    public void resumeTask(int id) {
        if (this.localCache != null) {
            this.localCache.resumeTask(id);
        }
    }

    @Override
    public boolean isDownloading(int id) {
        // A missing local cache reads as "not downloading" rather than throwing.
        return this.localCache != null ? this.localCache.isDownloading(id) : false;
    }

    @Override
    public void cancelTask(int id) {
        if (this.localCache != null) {
            this.localCache.cancelTask(id);
        }
    }

    @Override
    public void deleteTask(int id) {
        if (this.localCache != null) {
            this.localCache.deleteTask(id);
        }
    }

    @Override
    public void pauseAll() {
        if (this.localCache != null) {
            this.localCache.pauseAll();
        }
    }

    @Override
    public List<DownloadInfo> getDownloadInfosByName(String name) {
        if (this.downloadCache == null) {
            // Returns null, not an empty list, when there is no download cache, so callers must
            // test for null.
            return null;
        }
        return this.downloadCache.getDownloadInfosByName(name);
    }

    @Override
    public void removeTasks(List<String> list) {
        if (this.localCache != null) {
            this.localCache.removeTasks(list);
        }
    }

    @Override
    public long getDownloadedLength(int id) {
        // Byte counts come from the download cache here, while getDownloadProgress reads the local
        // cache.
        if (this.downloadCache == null) {
            return 0;
        }
        DownloadInfo info = this.downloadCache.getDownloadInfo(id);
        if (info == null) {
            return 0;
        }
        // A chunk count of zero or one means the info's own current bytes are the answer, with no
        // chunk lookup.
        int chunkCount = info.getChunkCount();
        if (chunkCount <= 1) {
            return info.getCurrentBytes();
        }
        // Multi-chunk downloads are only summed when every chunk is known
        List<DownloadChunk> chunks = this.downloadCache.getChunks(id);
        // Example: the info reports 4 chunks but the cache holds 3, so this returns 0 instead of a
        // partial sum of the 3 known chunks.
        if (chunks == null || chunks.size() != chunkCount) {
            return 0;
        }
        // Only reached when the stored chunk list has exactly the info's chunk count, so every
        // chunk contributes once.
        return DownloadUtils.getTotalDownloadedBytes(chunks);
    }

    @Override
    public int getDownloadProgress(int id) {
        if (this.localCache == null) {
            return 0;
        }
        // A missing cache or an unknown id both give 0, which callers cannot tell apart from a
        // task at zero progress.
        DownloadInfo info = this.localCache.getDownloadInfo(id);
        if (info == null) {
            return 0;
        }
        return info.getProgress();
    }

    @Override
    public boolean isDownloadSuccessful(int id) {
        return this.localCache != null ? this.localCache.isDownloadSuccessful(id) : false;
    }

    @Override
    public DownloadInfo getDownloadInfo(int id) {
        return this.localCache != null ? this.localCache.getDownloadInfo(id) : null;
    }

    @Override
    public List<DownloadChunk> getChunks(int id) {
        // There is no null test here, so this requires the download cache to exist.
        return this.downloadCache.getChunks(id);
    }

    @Override
    public DownloadInfo findDownloadInfo(String url, String savePath) {
        // Both lookups derive the id with DownloadComponents.generateTaskId, so a url and save
        // path pair reaches the same record as its numeric id.
        return getDownloadInfo(DownloadComponents.generateTaskId(url, savePath));
    }

    @Override
    public int getTaskId(String url, String savePath) {
        return DownloadComponents.generateTaskId(url, savePath);
    }

    @Override
    public List<DownloadInfo> getDownloadInfosByUrl(String url) {
        if (this.downloadCache != null) {
            return this.downloadCache.getDownloadInfosByUrl(url);
        }
        return null;
    }

    @Override
    public void restartTask(int id) {
        if (this.localCache != null) {
            this.localCache.restartTask(id);
        }
    }

    @Override
    public void reserveTask(int id) {
        if (this.localCache != null) {
            this.localCache.reserveTask(id);
        }
    }

    @Override
    public void bindDownloadConfig(int id, int i2, DownloadConfig downloadConfig, DownloadMode downloadMode, boolean z) {
        if (this.localCache != null) {
            // The arguments pass through unchanged; the remote handler converts the config and
            // sends the mode's ordinal instead.
            this.localCache.bindDownloadConfig(id, i2, downloadConfig, downloadMode, z);
        }
    }

    @Override
    public void startDownload(int id, int i2, DownloadConfig downloadConfig, DownloadMode downloadMode, boolean z) {
        if (this.localCache != null) {
            this.localCache.startDownload(id, i2, downloadConfig, downloadMode, z);
        }
    }

    @Override
    public boolean saveInfo(DownloadInfo downloadInfo) {
        // Nothing is stored by this method: it returns true only when DownloadUtils.needsRestart
        // accepts the info's progress, save path and name, and in that case it restarts the task
        // first.
        if (downloadInfo == null) {
            return false;
        }
        if (!DownloadUtils.needsRestart(downloadInfo.getProgress(), downloadInfo.getSavePath(), downloadInfo.getName())) {
            return false;
        }
        restartTask(downloadInfo.getId());
        return true;
    }

    @Override
    public void showNotification(int id, Notification notification) {
        if (this.serviceHandler != null) {
            this.serviceHandler.showNotification(id, notification);
        }
    }

    @Override
    public void setNotificationEnabled(boolean z, boolean enabled) {
        if (this.serviceHandler != null) {
            this.serviceHandler.setNotificationEnabled(enabled);
        }
    }

    @Override
    public boolean isMultiProcess() {
        return DownloadComponents.isMultiProcessEnabled();
    }

    @Override
    public List<DownloadInfo> getSuccessfulInfosByName(String name) {
        if (this.downloadCache != null) {
            return this.downloadCache.getSuccessfulInfosByName(name);
        }
        return null;
    }

    @Override
    public List<DownloadInfo> getSuccessfulInfosByUrl(String url) {
        return this.localCache != null ? this.localCache.getSuccessfulInfosByUrl(url) : null;
    }

    @Override
    public void startRequest(DownloadRequest downloadRequest) {
        // A null request with a null service handler is dropped without any report.
        if (this.serviceHandler != null) {
            this.serviceHandler.startRequest(downloadRequest);
        } else if (downloadRequest != null) {
            // With no service handler, the failure is reported as a DownloadException with code
            // 1003, using the request's info progress or 0 when the request has no info.
            DownloadErrorReporter.reportError(downloadRequest.getMonitor(), downloadRequest.getDownloadInfo(), new DownloadException(1003, "downloadServiceHandler is null"), downloadRequest.getDownloadInfo() == null ? 0 : downloadRequest.getDownloadInfo().getProgress());
        }
    }

    @Override
    public void stopRequest(DownloadRequest downloadRequest) {
        if (this.serviceHandler != null) {
            this.serviceHandler.stopRequest(downloadRequest);
        }
    }

    @Override
    public boolean isRunningTask(int id) {
        return this.localCache != null ? this.localCache.isRunningTask(id) : false;
    }

    @Override
    public void stopForeground(int id) {
        // Foreground clean-up goes through DownloadTaskCleaner instead of the service handler.
        DownloadTaskCleaner.clear(id);
    }

    @Override
    public void stopService() {
    }

    @Override
    public boolean isServiceBound() {
        return false;
    }

    @Override
    public boolean isServiceAlive() {
        // Liveness here means only that the download cache reports it is ready.
        return this.downloadCache.isReady();
    }

    @Override
    public void updateInfo(DownloadInfo downloadInfo) {
        // From here down, the record and chunk methods call downloadCache with no null test, so
        // they require it to exist.
        this.downloadCache.updateInfo(downloadInfo);
    }

    @Override
    public void saveChunks(int id, List<DownloadChunk> list) {
        this.downloadCache.saveChunks(id, list);
    }

    @Override
    public void setTaskFlag(int id, boolean flag) {
        // Flags and priorities sit in the TaskPriorityRegistry singleton, so every handler in the
        // process shares them.
        TaskPriorityRegistry.getInstance().setTaskFlag(id, flag);
    }

    @Override
    public int getTaskPriority(int id) {
        return TaskPriorityRegistry.getInstance().getTaskPriority(id);
    }

    @Override
    public void saveChunk(DownloadChunk downloadChunk) {
        this.downloadCache.saveChunk(downloadChunk);
    }

    @Override
    public boolean updateDownloadInfo(DownloadInfo downloadInfo) {
        return this.downloadCache.updateDownloadInfo(downloadInfo);
    }

    @Override
    public boolean hasFailedChunk(int id) {
        return this.downloadCache.hasFailedChunk(id);
    }

    @Override
    public void resetChunks(int id) {
        this.downloadCache.resetChunks(id);
    }

    @Override
    public void updateChunkProgress(int id, int i2, long j) {
        this.downloadCache.updateChunkProgress(id, i2, j);
    }

    @Override
    public void updateChunkLength(int id, int i2, int i3, long j) {
        this.downloadCache.updateChunkLength(id, i2, i3, j);
    }

    @Override
    public void updateChunkStatus(int id, int i2, int i3, int i4) {
        this.downloadCache.updateChunkStatus(id, i2, i3, i4);
    }

    @Override
    public boolean isTaskRecorded(int id) {
        return this.downloadCache.isTaskRecorded(id);
    }

    @Override
    public void cancelAll() {
        // Clears the download cache only; the local cache is not touched by this call.
        this.downloadCache.clearAll();
    }

    @Override
    public void replaceChunks(int id, List<DownloadChunk> list) {
        this.downloadCache.replaceChunks(id, list);
    }

    @Override
    public void addEventListener(DownloadEventListener downloadEventListener) {
        // Listeners are kept in the DownloadComponents registry, which dispatchEvent below reads.
        DownloadComponents.addEventListener(downloadEventListener);
    }

    /**
     * Calls each non-null registered listener with the task id first and the event code second.
     */
    @Override
    public void dispatchEvent(int code, int id) {
        // Returns without calling anything when the registry gives back null.
        if (DownloadComponents.getEventListeners() != null) {
            for (DownloadEventListener downloadEventListener : DownloadComponents.getEventListeners()) {
                if (downloadEventListener != null) {
                    // Listeners take the arguments in reverse order
                    downloadEventListener.onEvent(id, code);
                }
            }
        }
    }

    @Override
    public DownloadStatusInfo getDownloadStatus(int id) {
        if (this.localCache != null) {
            // Status, speed and extra info all come only from the local cache and are null without
            // it.
            return this.localCache.getDownloadStatus(id);
        }
        return null;
    }

    @Override
    public DownloadSpeedInfo getDownloadSpeedInfo(int id) {
        if (this.localCache != null) {
            return this.localCache.getDownloadSpeedInfo(id);
        }
        return null;
    }

    @Override
    public void setStatusInfo(int id, DownloadStatusInfo downloadStatusInfo) {
        if (this.localCache != null) {
            this.localCache.setStatusInfo(id, downloadStatusInfo);
        }
    }

    @Override
    public DownloadExtraInfo getDownloadExtraInfo(int id) {
        if (this.localCache != null) {
            return this.localCache.getDownloadExtraInfo(id);
        }
        return null;
    }
}
