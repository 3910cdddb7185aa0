/*
 * The full set of operations a download backend offers: task control, queries over records and
 * chunks, notification and service control, and events. LocalDownloaderImpl serves it inside a
 * process. The binder in IndependentProcessDownloadService maps each RemoteDownloadService call
 * onto it, so a call from the main process reaches the independent process's handler.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.app.Notification;

import com.bytedance.bdtracker.DownloadChunk;
import com.bytedance.bdtracker.DownloadConfig;
import com.bytedance.bdtracker.DownloadEventListener;
import com.bytedance.bdtracker.DownloadExtraInfo;
import com.bytedance.bdtracker.DownloadInfo;
import com.bytedance.bdtracker.DownloadMode;
import com.bytedance.bdtracker.DownloadRequest;
import com.bytedance.bdtracker.DownloadSpeedInfo;
import com.bytedance.bdtracker.DownloadStatusInfo;

import java.util.List;

public interface DownloadHandler {
    void pauseTask(int id);

    void resumeTask(int id);

    boolean isDownloading(int id);

    void cancelTask(int id);

    void deleteTask(int id);

    void pauseAll();

    List<DownloadInfo> getDownloadInfosByName(String name);

    void removeTasks(List<String> urls);

    long getDownloadedLength(int id);

    int getDownloadProgress(int id);

    boolean isDownloadSuccessful(int id);

    DownloadInfo getDownloadInfo(int id);

    List<DownloadChunk> getChunks(int id);

    DownloadInfo findDownloadInfo(String url, String savePath);

    /**
     * DownloadInfo ids come from the same url and save path through
     * DownloadComponents.generateTaskId.
     */
    int getTaskId(String url, String savePath);

    List<DownloadInfo> getDownloadInfosByUrl(String url);

    void restartTask(int id);

    void reserveTask(int id);

    /**
     * Across the binder the config travels in a Bundle and the mode as its ordinal. Both are
     * turned back into their plain forms before this method is reached.
     */
    void bindDownloadConfig(int id, int i2, DownloadConfig config, DownloadMode mode, boolean z);

    void startDownload(int id, int i2, DownloadConfig config, DownloadMode mode, boolean z);

    boolean saveInfo(DownloadInfo info);

    void showNotification(int id, Notification notification);

    /**
     * The binder passes its single flag as both arguments.
     */
    void setNotificationEnabled(boolean z, boolean enabled);

    boolean isMultiProcess();

    List<DownloadInfo> getSuccessfulInfosByName(String name);

    List<DownloadInfo> getSuccessfulInfosByUrl(String url);

    void startRequest(DownloadRequest request);

    void stopRequest(DownloadRequest request);

    boolean isRunningTask(int id);

    void stopForeground(int id);

    void stopService();

    boolean isServiceBound();

    boolean isServiceAlive();

    void updateInfo(DownloadInfo info);

    void saveChunks(int id, List<DownloadChunk> chunks);

    void setTaskFlag(int id, boolean flag);

    int getTaskPriority(int id);

    void saveChunk(DownloadChunk chunk);

    boolean updateDownloadInfo(DownloadInfo info);

    boolean hasFailedChunk(int id);

    void resetChunks(int id);

    void updateChunkProgress(int id, int index, long currentBytes);

    void updateChunkLength(int id, int index, int subIndex, long length);

    void updateChunkStatus(int id, int index, int subIndex, int status);

    boolean isTaskRecorded(int id);

    void cancelAll();

    void replaceChunks(int id, List<DownloadChunk> chunks);

    /**
     * A listener from the other process arrives wrapped by IpcDataConverter.toEventListener. That
     * wrapper prints and swallows a RemoteException instead of throwing it.
     */
    void addEventListener(DownloadEventListener listener);

    /** Listeners hear (task id, event code). */
    void dispatchEvent(int code, int id);

    /**
     * Across the binder this result travels as a Bundle, and a null result as a null Bundle. The
     * same holds for speed and extra info.
     */
    DownloadStatusInfo getDownloadStatus(int id);

    DownloadSpeedInfo getDownloadSpeedInfo(int id);

    void setStatusInfo(int id, DownloadStatusInfo statusInfo);

    DownloadExtraInfo getDownloadExtraInfo(int id);
}
