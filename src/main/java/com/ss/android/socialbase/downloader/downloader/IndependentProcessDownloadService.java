/*
 * Start intents work as in DownloadService, but this subclass registers with the independent
 * handler and, unlike its parent, hands out a binder when bound. Each onBind call creates a new
 * Binder with its own LocalDownloaderImpl. Most calls pass straight through. Configs, mode, status
 * info and listeners are converted on the way in, and status, speed and extra info are packed into
 * Bundles on the way out.
 */
package com.ss.android.socialbase.downloader.downloader;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.bytedance.bdtracker.DownloadChunk;
import com.bytedance.bdtracker.DownloadInfo;
import com.bytedance.bdtracker.DownloadMode;
import com.bytedance.bdtracker.IpcDataConverter;
import com.ss.android.socialbase.downloader.impls.LocalDownloaderImpl;

import java.util.List;

/**
 * The download service of the independent process. Its binder serves each RemoteDownloadService
 * call through this process's handler, turning the wire forms back into plain values.
 */
public class IndependentProcessDownloadService extends DownloadService {
    @Override
    protected DownloadServiceHandler<?> handler() {
        // With this override, onCreate and onDestroy register this service in the independent
        // handler. That handler's showNotification can then make this service foreground.
        return DownloadComponents.getIndependentServiceHandler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Incoming calls on the returned binder run on the binder thread pool, not the main
        // thread.
        return new Binder();
    }

    private static class Binder extends RemoteDownloadService.Stub {
        /**
         * Every call of this binder goes to this one handler.
         */
        private final DownloadHandler local = new LocalDownloaderImpl(true);

        @Override
        public void pauseTask(int id) {
            // Calls with plain ids, strings and primitives, like this one, pass through unchanged
            // and return the local result as is.
            local.pauseTask(id);
        }

        @Override
        public void resumeTask(int id) {
            local.resumeTask(id);
        }

        @Override
        public boolean isDownloading(int id) {
            return local.isDownloading(id);
        }

        @Override
        public void cancelTask(int id) {
            local.cancelTask(id);
        }

        @Override
        public void deleteTask(int id) {
            local.deleteTask(id);
        }

        @Override
        public void pauseAll() {
            local.pauseAll();
        }

        @Override
        public long getDownloadedLength(int id) {
            return local.getDownloadedLength(id);
        }

        @Override
        public int getDownloadProgress(int id) {
            return local.getDownloadProgress(id);
        }

        @Override
        public boolean isDownloadSuccessful(int id) {
            return local.isDownloadSuccessful(id);
        }

        @Override
        public DownloadInfo getDownloadInfo(int id) {
            return local.getDownloadInfo(id);
        }

        @Override
        public List<DownloadChunk> getChunks(int id) {
            return local.getChunks(id);
        }

        @Override
        public List<DownloadInfo> getDownloadInfosByName(String name) {
            return local.getDownloadInfosByName(name);
        }

        @Override
        public List<DownloadInfo> getDownloadInfosByUrl(String url) {
            return local.getDownloadInfosByUrl(url);
        }

        @Override
        public void removeTasks(List<String> urls) {
            local.removeTasks(urls);
        }

        @Override
        public void restartTask(int id) {
            local.restartTask(id);
        }

        @Override
        public void reserveTask(int id) {
            local.reserveTask(id);
        }

        @Override
        public void bindDownloadConfig(int id, int i2, Bundle config, int mode, boolean z) {
            // The mode ordinal indexes DownloadMode.values(): 0 gives MAIN, 1 gives SUB, and any
            // other value throws ArrayIndexOutOfBoundsException. A null config Bundle becomes a
            // null config.
            local.bindDownloadConfig(id, i2, IpcDataConverter.fromBundle(config), DownloadMode.values()[mode], z);
        }

        @Override
        public void startDownload(int id, int i2, Bundle config, int mode, boolean z) {
            // Converted as in bindDownloadConfig, so both sides must keep DownloadMode's constants
            // in the same order.
            local.startDownload(id, i2, IpcDataConverter.fromBundle(config), DownloadMode.values()[mode], z);
        }

        @Override
        public boolean saveInfo(DownloadInfo info) {
            return local.saveInfo(info);
        }

        @Override
        public void showNotification(int id, Notification notification) {
            local.showNotification(id, notification);
        }

        @Override
        public void setNotificationEnabled(boolean enabled) {
            // The wire carries one flag, passed here as both arguments of the local call.
            local.setNotificationEnabled(enabled, enabled);
        }

        @Override
        public List<DownloadInfo> getSuccessfulInfosByName(String name) {
            return local.getSuccessfulInfosByName(name);
        }

        @Override
        public List<DownloadInfo> getSuccessfulInfosByUrl(String url) {
            return local.getSuccessfulInfosByUrl(url);
        }

        @Override
        public boolean isRunningTask(int id) {
            return local.isRunningTask(id);
        }

        @Override
        public boolean isServiceAlive() {
            return local.isServiceAlive();
        }

        @Override
        public void saveChunks(int id, List<DownloadChunk> chunks) {
            local.saveChunks(id, chunks);
        }

        @Override
        public void setTaskFlag(int id, boolean flag) {
            local.setTaskFlag(id, flag);
        }

        @Override
        public int getTaskPriority(int id) {
            return local.getTaskPriority(id);
        }

        @Override
        public void saveChunk(DownloadChunk chunk) {
            local.saveChunk(chunk);
        }

        @Override
        public boolean updateDownloadInfo(DownloadInfo info) {
            return local.updateDownloadInfo(info);
        }

        @Override
        public boolean hasFailedChunk(int id) {
            return local.hasFailedChunk(id);
        }

        @Override
        public void resetChunks(int id) {
            local.resetChunks(id);
        }

        @Override
        public void updateChunkProgress(int id, int index, long currentBytes) {
            local.updateChunkProgress(id, index, currentBytes);
        }

        @Override
        public void updateChunkLength(int id, int index, int subIndex, long length) {
            local.updateChunkLength(id, index, subIndex, length);
        }

        @Override
        public void updateChunkStatus(int id, int index, int subIndex, int status) {
            local.updateChunkStatus(id, index, subIndex, status);
        }

        @Override
        public boolean isTaskRecorded(int id) {
            return local.isTaskRecorded(id);
        }

        @Override
        public void cancelAll() {
            local.cancelAll();
        }

        @Override
        public void replaceChunks(int id, List<DownloadChunk> chunks) {
            local.replaceChunks(id, chunks);
        }

        @Override
        public void addEventListener(IDownloadEventListener listener) {
            // The remote listener is wrapped so that a RemoteException on callback, as when the
            // caller's process is gone, is printed and swallowed.
            local.addEventListener(IpcDataConverter.toEventListener(listener));
        }

        @Override
        public void dispatchEvent(int code, int id) {
            // The code comes first and the id second, as in DownloadHandler.
            local.dispatchEvent(code, id);
        }

        @Override
        public Bundle getDownloadStatus(int id) {
            // A null status becomes a null Bundle. Otherwise the status info is the one
            // serializable entry of a new Bundle.
            return IpcDataConverter.toAidlStatusInfo(local.getDownloadStatus(id));
        }

        @Override
        public Bundle getDownloadSpeedInfo(int id) {
            return IpcDataConverter.toBundle(local.getDownloadSpeedInfo(id));
        }

        @Override
        public void setStatusInfo(int id, Bundle statusInfo) {
            // A null Bundle becomes a null status info, which is passed on to the local handler.
            local.setStatusInfo(id, IpcDataConverter.toStatusInfo(statusInfo));
        }

        @Override
        public Bundle getDownloadExtraInfo(int id) {
            // Packed the same way as the speed info.
            return IpcDataConverter.toBundle(local.getDownloadExtraInfo(id));
        }
    }
}
