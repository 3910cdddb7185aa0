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

/**
 * Serves DownloadHandler calls inside the current process, using the local and shared download
 * caches. Methods guarded by a null check return 0, false or null when the cache is absent. The
 * unguarded ones dereference downloadCache directly.
 */
public class LocalDownloaderImpl implements DownloadHandler {
    private final DownloadServiceHandler serviceHandler;
    private final DownloadCache downloadCache;
    private final LocalDownloadCache localCache;

    public LocalDownloaderImpl() {
        this(false);
    }

    /**
     * @param z whether to use the service handler of the independent process
     */
    public LocalDownloaderImpl(boolean z) {
        this.localCache = DownloadComponents.getLocalDownloadCache();
        this.downloadCache = DownloadComponents.getDownloadCache();
        if (!z) {
            this.serviceHandler = DownloadComponents.getServiceHandler();
        } else {
            this.serviceHandler = DownloadComponents.getIndependentServiceHandler();
        }
    }

    @Override
    public void pauseTask(int i) {
        if (this.localCache != null) {
            this.localCache.pauseTask(i);
        }
    }

    @Override
    public void resumeTask(int i) {
        if (this.localCache != null) {
            this.localCache.resumeTask(i);
        }
    }

    @Override
    public boolean isDownloading(int i) {
        return this.localCache != null ? this.localCache.isDownloading(i) : false;
    }

    @Override
    public void cancelTask(int i) {
        if (this.localCache != null) {
            this.localCache.cancelTask(i);
        }
    }

    @Override
    public void deleteTask(int i) {
        if (this.localCache != null) {
            this.localCache.deleteTask(i);
        }
    }

    @Override
    public void pauseAll() {
        if (this.localCache != null) {
            this.localCache.pauseAll();
        }
    }

    @Override
    public List<DownloadInfo> getDownloadInfosByName(String str) {
        if (this.downloadCache == null) {
            return null;
        }
        return this.downloadCache.getDownloadInfosByName(str);
    }

    @Override
    public void removeTasks(List<String> list) {
        if (this.localCache != null) {
            this.localCache.removeTasks(list);
        }
    }

    @Override
    public long getDownloadedLength(int i) {
        if (this.downloadCache == null) {
            return 0;
        }
        DownloadInfo info = this.downloadCache.getDownloadInfo(i);
        if (info == null) {
            return 0;
        }
        // A count of 0 or 1 uses the info's own byte counter. Larger counts are summed from the
        // chunks. For example, with 3 chunks, a list of only 2 returns 0.
        int chunkCount = info.getChunkCount();
        if (chunkCount <= 1) {
            return info.getCurrentBytes();
        }
        // Multi-chunk downloads are only summed when every chunk is known
        List<DownloadChunk> chunks = this.downloadCache.getChunks(i);
        if (chunks == null || chunks.size() != chunkCount) {
            return 0;
        }
        return DownloadUtils.getTotalDownloadedBytes(chunks);
    }

    @Override
    public int getDownloadProgress(int i) {
        if (this.localCache == null) {
            return 0;
        }
        DownloadInfo info = this.localCache.getDownloadInfo(i);
        if (info == null) {
            return 0;
        }
        return info.getProgress();
    }

    @Override
    public boolean isDownloadSuccessful(int i) {
        return this.localCache != null ? this.localCache.isDownloadSuccessful(i) : false;
    }

    @Override
    public DownloadInfo getDownloadInfo(int i) {
        return this.localCache != null ? this.localCache.getDownloadInfo(i) : null;
    }

    /**
     * Unlike most methods here, this has no null check on downloadCache.
     */
    @Override
    public List<DownloadChunk> getChunks(int i) {
        return this.downloadCache.getChunks(i);
    }

    @Override
    public DownloadInfo findDownloadInfo(String str, String str2) {
        return getDownloadInfo(DownloadComponents.generateTaskId(str, str2));
    }

    @Override
    public int getTaskId(String str, String str2) {
        return DownloadComponents.generateTaskId(str, str2);
    }

    @Override
    public List<DownloadInfo> getDownloadInfosByUrl(String str) {
        if (this.downloadCache != null) {
            return this.downloadCache.getDownloadInfosByUrl(str);
        }
        return null;
    }

    @Override
    public void restartTask(int i) {
        if (this.localCache != null) {
            this.localCache.restartTask(i);
        }
    }

    @Override
    public void reserveTask(int i) {
        if (this.localCache != null) {
            this.localCache.reserveTask(i);
        }
    }

    @Override
    public void bindDownloadConfig(int i, int i2, DownloadConfig downloadConfig, DownloadMode downloadMode, boolean z) {
        if (this.localCache != null) {
            this.localCache.bindDownloadConfig(i, i2, downloadConfig, downloadMode, z);
        }
    }

    @Override
    public void startDownload(int i, int i2, DownloadConfig downloadConfig, DownloadMode downloadMode, boolean z) {
        if (this.localCache != null) {
            this.localCache.startDownload(i, i2, downloadConfig, downloadMode, z);
        }
    }

    /**
     * Returns true only when needsRestart says so, and in that case it restarts the task by id
     * first. A null info returns false and nothing is saved.
     */
    @Override
    public boolean saveInfo(DownloadInfo downloadInfo) {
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
    public void showNotification(int i, Notification notification) {
        if (this.serviceHandler != null) {
            this.serviceHandler.showNotification(i, notification);
        }
    }

    /**
     * Only the second flag is forwarded, and the first is ignored.
     */
    @Override
    public void setNotificationEnabled(boolean z, boolean z2) {
        if (this.serviceHandler != null) {
            this.serviceHandler.setNotificationEnabled(z2);
        }
    }

    @Override
    public boolean isMultiProcess() {
        return DownloadComponents.isMultiProcessEnabled();
    }

    @Override
    public List<DownloadInfo> getSuccessfulInfosByName(String str) {
        if (this.downloadCache != null) {
            return this.downloadCache.getSuccessfulInfosByName(str);
        }
        return null;
    }

    @Override
    public List<DownloadInfo> getSuccessfulInfosByUrl(String str) {
        return this.localCache != null ? this.localCache.getSuccessfulInfosByUrl(str) : null;
    }

    /**
     * Without a service handler, a non-null request is reported as error 1003 along with the
     * info's progress. Progress is 0 when the request has no info. A null request is dropped
     * silently.
     */
    @Override
    public void startRequest(DownloadRequest downloadRequest) {
        if (this.serviceHandler != null) {
            this.serviceHandler.startRequest(downloadRequest);
        } else if (downloadRequest != null) {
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
    public boolean isRunningTask(int i) {
        return this.localCache != null ? this.localCache.isRunningTask(i) : false;
    }

    /**
     * Clears task state through DownloadTaskCleaner rather than touching a foreground service.
     */
    @Override
    public void stopForeground(int i) {
        DownloadTaskCleaner.clear(i);
    }

    @Override
    public void stopService() {
    }

    /**
     * Always false, because the local handler binds to nothing.
     */
    @Override
    public boolean isServiceBound() {
        return false;
    }

    @Override
    public boolean isServiceAlive() {
        return this.downloadCache.isReady();
    }

    @Override
    public void updateInfo(DownloadInfo downloadInfo) {
        this.downloadCache.updateInfo(downloadInfo);
    }

    @Override
    public void saveChunks(int i, List<DownloadChunk> list) {
        this.downloadCache.saveChunks(i, list);
    }

    @Override
    public void setTaskFlag(int i, boolean z) {
        TaskPriorityRegistry.getInstance().setTaskFlag(i, z);
    }

    @Override
    public int getTaskPriority(int i) {
        return TaskPriorityRegistry.getInstance().getTaskPriority(i);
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
    public boolean hasFailedChunk(int i) {
        return this.downloadCache.hasFailedChunk(i);
    }

    @Override
    public void resetChunks(int i) {
        this.downloadCache.resetChunks(i);
    }

    @Override
    public void updateChunkProgress(int i, int i2, long j) {
        this.downloadCache.updateChunkProgress(i, i2, j);
    }

    @Override
    public void updateChunkLength(int i, int i2, int i3, long j) {
        this.downloadCache.updateChunkLength(i, i2, i3, j);
    }

    @Override
    public void updateChunkStatus(int i, int i2, int i3, int i4) {
        this.downloadCache.updateChunkStatus(i, i2, i3, i4);
    }

    @Override
    public boolean isTaskRecorded(int i) {
        return this.downloadCache.isTaskRecorded(i);
    }

    /**
     * Clears every entry in the download cache, rather than cancelling tasks one by one.
     */
    @Override
    public void cancelAll() {
        this.downloadCache.clearAll();
    }

    @Override
    public void replaceChunks(int i, List<DownloadChunk> list) {
        this.downloadCache.replaceChunks(i, list);
    }

    @Override
    public void addEventListener(DownloadEventListener downloadEventListener) {
        DownloadComponents.addEventListener(downloadEventListener);
    }

    /**
     * Calls each non-null registered listener with the task id first and the event code second.
     */
    @Override
    public void dispatchEvent(int i, int i2) {
        if (DownloadComponents.getEventListeners() != null) {
            for (DownloadEventListener downloadEventListener : DownloadComponents.getEventListeners()) {
                if (downloadEventListener != null) {
                    // Listeners take the arguments in reverse order
                    downloadEventListener.onEvent(i2, i);
                }
            }
        }
    }

    @Override
    public DownloadStatusInfo getDownloadStatus(int i) {
        if (this.localCache != null) {
            return this.localCache.getDownloadStatus(i);
        }
        return null;
    }

    @Override
    public DownloadSpeedInfo getDownloadSpeedInfo(int i) {
        if (this.localCache != null) {
            return this.localCache.getDownloadSpeedInfo(i);
        }
        return null;
    }

    @Override
    public void setStatusInfo(int i, DownloadStatusInfo downloadStatusInfo) {
        if (this.localCache != null) {
            this.localCache.setStatusInfo(i, downloadStatusInfo);
        }
    }

    @Override
    public DownloadExtraInfo getDownloadExtraInfo(int i) {
        if (this.localCache != null) {
            return this.localCache.getDownloadExtraInfo(i);
        }
        return null;
    }
}
