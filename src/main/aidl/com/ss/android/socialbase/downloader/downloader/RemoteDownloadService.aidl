package com.ss.android.socialbase.downloader.downloader;

import android.app.Notification;
import android.os.Bundle;
import com.bytedance.bdtracker.DownloadChunk;
import com.bytedance.bdtracker.DownloadInfo;
import com.ss.android.socialbase.downloader.downloader.IDownloadEventListener;

/** The calls RemoteDownloaderImpl makes on the independent process; modes travel as ordinals. */
interface RemoteDownloadService {
    void pauseTask(int id);
    void resumeTask(int id);
    boolean isDownloading(int id);
    void cancelTask(int id);
    void deleteTask(int id);
    void pauseAll();
    long getDownloadedLength(int id);
    int getDownloadProgress(int id);
    boolean isDownloadSuccessful(int id);
    DownloadInfo getDownloadInfo(int id);
    List<DownloadChunk> getChunks(int id);
    List<DownloadInfo> getDownloadInfosByName(String name);
    List<DownloadInfo> getDownloadInfosByUrl(String url);
    void removeTasks(in List<String> urls);
    void restartTask(int id);
    void reserveTask(int id);
    void bindDownloadConfig(int id, int i2, in Bundle config, int mode, boolean z);
    void startDownload(int id, int i2, in Bundle config, int mode, boolean z);
    boolean saveInfo(in DownloadInfo info);
    void showNotification(int id, in Notification notification);
    void setNotificationEnabled(boolean enabled);
    List<DownloadInfo> getSuccessfulInfosByName(String name);
    List<DownloadInfo> getSuccessfulInfosByUrl(String url);
    boolean isRunningTask(int id);
    boolean isServiceAlive();
    void saveChunks(int id, in List<DownloadChunk> chunks);
    void setTaskFlag(int id, boolean flag);
    int getTaskPriority(int id);
    void saveChunk(in DownloadChunk chunk);
    boolean updateDownloadInfo(in DownloadInfo info);
    boolean hasFailedChunk(int id);
    void resetChunks(int id);
    void updateChunkProgress(int id, int index, long currentBytes);
    void updateChunkLength(int id, int index, int subIndex, long length);
    void updateChunkStatus(int id, int index, int subIndex, int status);
    boolean isTaskRecorded(int id);
    void cancelAll();
    void replaceChunks(int id, in List<DownloadChunk> chunks);
    void addEventListener(IDownloadEventListener listener);
    void dispatchEvent(int code, int id);
    Bundle getDownloadStatus(int id);
    Bundle getDownloadSpeedInfo(int id);
    void setStatusInfo(int id, in Bundle statusInfo);
    Bundle getDownloadExtraInfo(int id);
}
