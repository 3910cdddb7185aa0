/*
 * Routes download-handler calls to a download service in another process over a binder proxy, and
 * serves part of the API from an in-process LocalDownloaderImpl while no proxy is connected. The
 * independent-process service handler delivers connect and disconnect callbacks that set and clear
 * the proxy. Most other methods read the proxy once and call it; on RemoteException they print the
 * stack trace and return 0, false, null or -1 without retrying locally. Config, status, speed,
 * extra-info and listener objects pass through IpcDataConverter on the way across, while request
 * start/stop, foreground and service stop go to the service handler instead of the proxy.
 */
package com.ss.android.socialbase.downloader.impls;

import android.app.Notification;
import android.os.IBinder;
import android.os.RemoteException;

import com.bytedance.bdtracker.DownloadMode;
import com.bytedance.bdtracker.DownloadExtraInfo;
import com.bytedance.bdtracker.DownloadConfig;
import com.bytedance.bdtracker.DownloadStatusInfo;
import com.bytedance.bdtracker.DownloadSpeedInfo;
import com.bytedance.bdtracker.DownloadEventListener;
import com.bytedance.bdtracker.DownloadChunk;
import com.bytedance.bdtracker.DownloadInfo;
import com.bytedance.bdtracker.DownloadRequest;
import com.bytedance.bdtracker.DownloadUtils;
import com.bytedance.bdtracker.IpcDataConverter;
import com.ss.android.socialbase.downloader.downloader.DownloadComponents;
import com.ss.android.socialbase.downloader.downloader.DownloadHandler;
import com.ss.android.socialbase.downloader.downloader.DownloadServiceHandler;
import com.ss.android.socialbase.downloader.downloader.DownloadTaskManager;
import com.ss.android.socialbase.downloader.downloader.IndependentProcessDownloadService;
import com.ss.android.socialbase.downloader.downloader.RemoteDownloadService;
import com.ss.android.socialbase.downloader.downloader.ServiceConnectionCallback;
import com.ss.android.socialbase.downloader.downloader.TaskPriorityRegistry;

import java.util.List;

public class RemoteDownloaderImpl implements DownloadHandler, ServiceConnectionCallback {
    /**
     * Taken from getIndependentServiceHandler, the same source LocalDownloaderImpl uses when built
     * with independent set to true.
     */
    private final DownloadServiceHandler<IndependentProcessDownloadService> serviceHandler;
    /**
     * Set only by the connection callbacks and read on any thread. Each method reads it once, so
     * a disconnect during a call leaves that call on the old proxy.
     */
    private volatile RemoteDownloadService remoteService;
    /**
     * Built with the no-argument constructor, so the fallback uses the main service handler rather
     * than the independent one; notifications sent while disconnected go through it.
     */
    private DownloadHandler localHandler = new LocalDownloaderImpl();

    public RemoteDownloaderImpl() {
        this.serviceHandler = DownloadComponents.getIndependentServiceHandler();
        // Registering this object is what drives onServiceConnected and onServiceDisconnected;
        // without it remoteService stays null and every call takes its disconnected path.
        this.serviceHandler.setServiceConnectionCallback(this);
    }

    @Override
    public void onServiceConnected(IBinder iBinder) {
        // The proxy must be stored before the listener is added below, because addEventListener
        // does nothing while remoteService is null and the listener would be silently dropped.
        this.remoteService = RemoteDownloadService.Stub.asInterface(iBinder);
        if (DownloadUtils.needsChunkSync()) {
            // Keeps the chunk records of both processes in step with the remote service's events
            addEventListener(new DownloadEventListener() {
                @Override
                public void onEvent(int id, int code) {
                    // Code 1 marks the task synced and copies its chunks across; code 2 marks it
                    // unsynced; any other code is ignored.
                    if (code == 1) {
                        DownloadTaskManager.getInstance(DownloadComponents.getAppContext()).onTaskSynced(id);
                        // Chunks read from the handler for false are passed through
                        // DownloadUtils.copyChunks and saved into the handler for true; a null
                        // chunk list skips the save but the task is still marked synced.
                        List<DownloadChunk> chunks = DownloadHandlerFactory.getHandler(false).getChunks(id);
                        if (chunks != null) {
                            chunks = DownloadUtils.copyChunks(chunks);
                            DownloadHandlerFactory.getHandler(true).saveChunks(id, chunks);
                        }
                    } else if (code == 2) {
                        DownloadTaskManager.getInstance(DownloadComponents.getAppContext()).onTaskUnsynced(id);
                    }
                }
            });
        }
    }

    @Override
    public void onServiceDisconnected() {
        // Once cleared, methods with a local fallback use localHandler and the rest return
        // defaults or drop the call, and isServiceBound reports false.
        this.remoteService = null;
    }

    @Override
    public void pauseTask(int id) {
        var service = this.remoteService;
        if (service != null) {
            try {
                // Unlike resumeTask, pausing has no local fallback, so a pause while disconnected
                // does nothing.
                service.pauseTask(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void resumeTask(int id) {
        var service = this.remoteService;
        if (service == null) {
            // While disconnected the task is resumed through the in-process handler instead.
            this.localHandler.resumeTask(id);
            return;
        }
        try {
            service.resumeTask(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isDownloading(int id) {
        var service = this.remoteService;
        if (service == null) {
            // Returns false while disconnected instead of asking the local handler, unlike
            // getDownloadInfo.
            return false;
        }
        try {
            return service.isDownloading(id);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void cancelTask(int id) {
        var service = this.remoteService;
        if (service != null) {
            try {
                service.cancelTask(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void deleteTask(int id) {
        var service = this.remoteService;
        if (service != null) {
            try {
                service.deleteTask(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void pauseAll() {
        var service = this.remoteService;
        if (service != null) {
            try {
                service.pauseAll();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public long getDownloadedLength(int id) {
        var service = this.remoteService;
        if (service == null) {
            return 0;
        }
        try {
            return service.getDownloadedLength(id);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int getDownloadProgress(int id) {
        var service = this.remoteService;
        if (service == null) {
            return 0;
        }
        try {
            return service.getDownloadProgress(id);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public boolean isDownloadSuccessful(int id) {
        var service = this.remoteService;
        if (service == null) {
            return false;
        }
        try {
            return service.isDownloadSuccessful(id);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public DownloadInfo getDownloadInfo(int id) {
        var service = this.remoteService;
        if (service == null) {
            // Only the disconnected case uses the local handler; a RemoteException below returns
            // null instead.
            return this.localHandler.getDownloadInfo(id);
        }
        try {
            return service.getDownloadInfo(id);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List<DownloadChunk> getChunks(int id) {
        var service = this.remoteService;
        if (service == null) {
            return this.localHandler.getChunks(id);
        }
        try {
            return service.getChunks(id);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public DownloadInfo findDownloadInfo(String url, String savePath) {
        // The id comes from DownloadComponents.generateTaskId, the same function
        // LocalDownloaderImpl uses, so both processes derive the same id for a url and save path.
        return getDownloadInfo(getTaskId(url, savePath));
    }

    @Override
    public int getTaskId(String url, String savePath) {
        return DownloadComponents.generateTaskId(url, savePath);
    }

    @Override
    public List<DownloadInfo> getDownloadInfosByName(String name) {
        var service = this.remoteService;
        if (service == null) {
            return this.localHandler.getDownloadInfosByName(name);
        }
        try {
            return service.getDownloadInfosByName(name);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List<DownloadInfo> getDownloadInfosByUrl(String url) {
        var service = this.remoteService;
        if (service == null) {
            return this.localHandler.getDownloadInfosByUrl(url);
        }
        try {
            return service.getDownloadInfosByUrl(url);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void removeTasks(List<String> list) {
        var service = this.remoteService;
        if (service == null) {
            this.localHandler.removeTasks(list);
            return;
        }
        try {
            service.removeTasks(list);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void restartTask(int id) {
        var service = this.remoteService;
        if (service == null) {
            this.localHandler.restartTask(id);
            return;
        }
        try {
            service.restartTask(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reserveTask(int id) {
        var service = this.remoteService;
        if (service == null) {
            this.localHandler.reserveTask(id);
            return;
        }
        try {
            service.reserveTask(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void bindDownloadConfig(int id, int i2, DownloadConfig downloadConfig, DownloadMode downloadMode, boolean z) {
        var service = this.remoteService;
        // Dropped while disconnected, with no local fallback.
        if (service != null) {
            try {
                // downloadMode must be non-null because its ordinal is read, and the mode crosses
                // as that ordinal, so reordering the DownloadMode constants changes what the
                // service receives; the config conversion gets true for every mode except SUB.
                service.bindDownloadConfig(id, i2, IpcDataConverter.toAidlConfig(downloadConfig, downloadMode != DownloadMode.SUB), downloadMode.ordinal(), z);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void startDownload(int id, int i2, DownloadConfig downloadConfig, DownloadMode downloadMode, boolean z) {
        var service = this.remoteService;
        // Same conversion as bindDownloadConfig: the config is converted with a flag that is false
        // only for SUB, and the mode is sent as its ordinal.
        if (service != null) {
            try {
                service.startDownload(id, i2, IpcDataConverter.toAidlConfig(downloadConfig, downloadMode != DownloadMode.SUB), downloadMode.ordinal(), z);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean saveInfo(DownloadInfo downloadInfo) {
        var service = this.remoteService;
        if (service == null) {
            return this.localHandler.saveInfo(downloadInfo);
        }
        try {
            // The remote call has no result here, so this path returns false whether or not the
            // save worked; only the local path can return true.
            service.saveInfo(downloadInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void showNotification(int id, Notification notification) {
        var service = this.remoteService;
        if (service == null) {
            this.localHandler.showNotification(id, notification);
            return;
        }
        try {
            service.showNotification(id, notification);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setNotificationEnabled(boolean z, boolean enabled) {
        var service = this.remoteService;
        if (service == null) {
            this.localHandler.setNotificationEnabled(z, enabled);
            return;
        }
        try {
            // Only the second flag crosses to the service; the first is used only by the local
            // fallback.
            service.setNotificationEnabled(enabled);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isMultiProcess() {
        return DownloadComponents.isMultiProcessEnabled();
    }

    @Override
    public List<DownloadInfo> getSuccessfulInfosByName(String name) {
        var service = this.remoteService;
        if (service == null) {
            return this.localHandler.getSuccessfulInfosByName(name);
        }
        try {
            return service.getSuccessfulInfosByName(name);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List<DownloadInfo> getSuccessfulInfosByUrl(String url) {
        var service = this.remoteService;
        if (service == null) {
            // Null while disconnected, unlike getSuccessfulInfosByName, which falls back to the
            // local handler.
            return null;
        }
        try {
            return service.getSuccessfulInfosByUrl(url);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void startRequest(DownloadRequest downloadRequest) {
        // A null request is ignored here without the error report that LocalDownloaderImpl sends
        // when its handler is missing.
        if (downloadRequest != null && this.serviceHandler != null) {
            this.serviceHandler.startRequest(downloadRequest);
        }
    }

    @Override
    public void stopRequest(DownloadRequest downloadRequest) {
        if (downloadRequest != null && this.serviceHandler != null) {
            this.serviceHandler.stopRequest(downloadRequest);
        }
    }

    @Override
    public boolean isRunningTask(int id) {
        var service = this.remoteService;
        if (service == null) {
            return false;
        }
        try {
            return service.isRunningTask(id);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void stopForeground(int id) {
        if (this.serviceHandler != null) {
            // Foreground stop and service stop go through the service handler, so they do not
            // depend on remoteService being set.
            this.serviceHandler.stopForeground(id);
        }
    }

    @Override
    public void stopService() {
        if (this.serviceHandler != null) {
            this.serviceHandler.stopService();
        }
    }

    @Override
    public boolean isServiceAlive() {
        var service = this.remoteService;
        if (service == null) {
            // While disconnected, liveness is the local download cache's readiness.
            return this.localHandler.isServiceAlive();
        }
        try {
            return service.isServiceAlive();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void saveChunks(int id, List<DownloadChunk> list) {
        var service = this.remoteService;
        // Chunks saved while disconnected are dropped; saveChunk, by contrast, falls back to the
        // local handler.
        if (service != null) {
            try {
                service.saveChunks(id, list);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateInfo(DownloadInfo downloadInfo) {
    }

    @Override
    public void setTaskFlag(int id, boolean flag) {
        var service = this.remoteService;
        if (service != null) {
            try {
                // Flags set while disconnected are dropped, yet getTaskPriority still answers from
                // the local registry's cache.
                service.setTaskFlag(id, flag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getTaskPriority(int id) {
        var service = this.remoteService;
        if (service == null) {
            // While disconnected, the answer comes from the in-process TaskPriorityRegistry cache
            // rather than the service.
            return TaskPriorityRegistry.getInstance().getCachedPriority(id);
        }
        try {
            return service.getTaskPriority(id);
        } catch (RemoteException e) {
            e.printStackTrace();
            // A RemoteException yields -1, which differs from the value the disconnected path
            // gives.
            return -1;
        }
    }

    @Override
    public void saveChunk(DownloadChunk downloadChunk) {
        var service = this.remoteService;
        if (service == null) {
            this.localHandler.saveChunk(downloadChunk);
            return;
        }
        try {
            service.saveChunk(downloadChunk);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean updateDownloadInfo(DownloadInfo downloadInfo) {
        var service = this.remoteService;
        if (service == null) {
            return this.localHandler.updateDownloadInfo(downloadInfo);
        }
        try {
            return service.updateDownloadInfo(downloadInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean hasFailedChunk(int id) {
        var service = this.remoteService;
        if (service == null) {
            return this.localHandler.hasFailedChunk(id);
        }
        try {
            return service.hasFailedChunk(id);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void resetChunks(int id) {
        var service = this.remoteService;
        if (service == null) {
            this.localHandler.resetChunks(id);
            return;
        }
        try {
            service.resetChunks(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateChunkProgress(int id, int i2, long j) {
        var service = this.remoteService;
        if (service == null) {
            this.localHandler.updateChunkProgress(id, i2, j);
            return;
        }
        try {
            service.updateChunkProgress(id, i2, j);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateChunkLength(int id, int i2, int i3, long j) {
        var service = this.remoteService;
        if (service == null) {
            this.localHandler.updateChunkLength(id, i2, i3, j);
            return;
        }
        try {
            service.updateChunkLength(id, i2, i3, j);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateChunkStatus(int id, int i2, int i3, int i4) {
        var service = this.remoteService;
        if (service == null) {
            this.localHandler.updateChunkStatus(id, i2, i3, i4);
            return;
        }
        try {
            service.updateChunkStatus(id, i2, i3, i4);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isTaskRecorded(int id) {
        var service = this.remoteService;
        if (service == null) {
            return this.localHandler.isTaskRecorded(id);
        }
        try {
            return service.isTaskRecorded(id);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void cancelAll() {
        var service = this.remoteService;
        if (service == null) {
            this.localHandler.cancelAll();
            return;
        }
        try {
            service.cancelAll();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void replaceChunks(int id, List<DownloadChunk> list) {
        var service = this.remoteService;
        if (service == null) {
            this.localHandler.replaceChunks(id, list);
            return;
        }
        try {
            service.replaceChunks(id, list);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isServiceBound() {
        // True exactly between a connect callback and the next disconnect callback.
        return this.remoteService != null;
    }

    @Override
    public void addEventListener(DownloadEventListener downloadEventListener) {
        var service = this.remoteService;
        // A listener added while disconnected never reaches the service and is not queued, which
        // is why onServiceConnected registers its listener only after storing the proxy.
        if (service != null) {
            try {
                service.addEventListener(IpcDataConverter.toAidlEventListener(downloadEventListener));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dispatchEvent(int code, int id) {
        var service = this.remoteService;
        if (service != null) {
            try {
                // The code and id cross in the order received; the remote side decides how
                // listeners are called.
                service.dispatchEvent(code, id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public DownloadStatusInfo getDownloadStatus(int id) {
        var service = this.remoteService;
        if (service == null) {
            return null;
        }
        try {
            // The value returned from the service is converted back into a DownloadStatusInfo;
            // speed and extra info follow the same pattern below.
            return IpcDataConverter.toStatusInfo(service.getDownloadStatus(id));
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public DownloadSpeedInfo getDownloadSpeedInfo(int id) {
        var service = this.remoteService;
        if (service == null) {
            return null;
        }
        try {
            return IpcDataConverter.toSpeedInfo(service.getDownloadSpeedInfo(id));
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void setStatusInfo(int id, DownloadStatusInfo downloadStatusInfo) {
        var service = this.remoteService;
        if (service != null) {
            try {
                // The status info is converted to its IPC form before sending, and it is dropped
                // while disconnected.
                service.setStatusInfo(id, IpcDataConverter.toAidlStatusInfo(downloadStatusInfo));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public DownloadExtraInfo getDownloadExtraInfo(int id) {
        var service = this.remoteService;
        if (service == null) {
            return null;
        }
        try {
            return IpcDataConverter.toExtraInfo(service.getDownloadExtraInfo(id));
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
}
