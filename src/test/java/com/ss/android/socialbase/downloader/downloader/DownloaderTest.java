/*
 * Drives both handlers against the local TestServer under Robolectric. Requests go out through
 * startRequest and are handed to DownloadService or the independent service by deliver, and each
 * test waits with await for the background download thread. The tests cover success, failure,
 * lookups, pause, resume, restart, cancel and delete, chunk records, notifications, priorities and
 * events, and the remote handler before binding, while bound and after a disconnect. The server is
 * static and kept across tests, while each test initialises DownloadComponents again, asks the
 * factory for the local handler and gets a new temporary directory.
 */
package com.ss.android.socialbase.downloader.downloader;

import static com.bytedance.bdtracker.DownloadInfo.*;
import static com.ss.android.socialbase.downloader.downloader.TestServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.bytedance.bdtracker.*;
import com.ss.android.socialbase.downloader.impls.DownloadHandlerFactory;
import com.ss.android.socialbase.downloader.impls.LocalDownloaderImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of both handlers as the library joins them. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Static so one server, with its recorded ranges and its memory of failed flaky paths, serves
     * every test in the class.
     */
    private static TestServer server;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Notification notification = new Notification();
    private DownloadHandler handler;
    private DownloadService service;
    private IndependentProcessDownloadService independent;
    private String dir;

    @Before
    public void start() throws Exception {
        // Made only before the first test; later tests reuse it, so a flaky path fails once for
        // the whole class, and each test uses its own flaky path.
        server = server == null ? new TestServer() : server;
        // Initialised before asking the factory, which drops its handlers when the current
        // DownloadCache changes.
        DownloadComponents.init(app, true);
        handler = DownloadHandlerFactory.getHandler(false);
        service = Robolectric.setupService(DownloadService.class);
        independent = Robolectric.setupService(IndependentProcessDownloadService.class);
        dir = folder.getRoot().getPath();
    }

    private DownloadInfo request(String path, String name) {
        DownloadInfo info = new DownloadInfo(server.url(path), dir, name);
        // The request becomes a service start; deliver runs it in DownloadService before the info
        // is returned to the test.
        handler.startRequest(new DownloadRequest(info, null));
        deliver(service);
        return info;
    }

    private byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    @Test
    public void requestsDownloadFailStopAndAreFound() throws Exception {
        DownloadInfo ok = request("/file", "ok.bin");
        int id = ok.getId();
        // Waits on the success status, since the download runs on its own thread.
        await(() -> handler.isDownloadSuccessful(id));
        assertEquals(100, handler.getDownloadProgress(id));
        assertEquals(BODY.length, handler.getDownloadedLength(id));
        assertArrayEquals(BODY, read("ok.bin"));
        // The whole body came in one run, so the speed's byte count equals the body length.
        assertEquals(BODY.length, handler.getDownloadSpeedInfo(id).bytes());
        assertNotNull(handler.getDownloadExtraInfo(id).contentType());

        // Same file name as the first task but a different URL, so the name lookups below find
        // both tasks.
        DownloadInfo missing = request("/missing", "ok.bin");
        await(() -> missing.getStatus() == STATUS_FAILED);
        // The error is the message of the exception that failed the last try, which names the HTTP
        // code.
        assertTrue(handler.getDownloadStatus(missing.getId()).error().contains("404"));
        // The first task has finished, so neither its stored status nor its run reports it as
        // active.
        assertFalse(handler.isDownloading(id) || handler.isRunningTask(id));
        assertSame(ok, handler.findDownloadInfo(ok.getUrl(), dir));
        assertEquals(id, handler.getTaskId(ok.getUrl(), dir));
        assertEquals(List.of(ok, missing), handler.getDownloadInfosByName("ok.bin"));
        assertEquals(List.of(missing), handler.getDownloadInfosByUrl(missing.getUrl()));
        assertEquals(List.of(ok), handler.getSuccessfulInfosByName("ok.bin"));
        // The failed task matches the URL but is filtered out as not successful.
        assertEquals(List.of(), handler.getSuccessfulInfosByUrl(missing.getUrl()));

        DownloadInfo slow = request("/slow", "slow.bin");
        // The slow path sends 1 KiB every 30 ms, so the task is still running right after
        // delivery.
        assertTrue(handler.isRunningTask(slow.getId()));
        handler.stopRequest(new DownloadRequest(slow, null));
        deliver(service);
        // Stopping a request cancels the task rather than pausing it.
        assertEquals(STATUS_CANCELED, slow.getStatus());

        // Clears the private static serviceHandler by reflection so the next startRequest finds no
        // service; the test expects its listener to get error code 1003.
        Field serviceHandler = DownloadComponents.class.getDeclaredField("serviceHandler");
        serviceHandler.setAccessible(true);
        serviceHandler.set(null, null);
        int[] code = {0};
        new LocalDownloaderImpl().startRequest(new DownloadRequest(ok, (info, e, progress) -> code[0] = e.getErrorCode()));
        assertEquals(1003, code[0]);
    }

    @Test
    public void taskControl() throws Exception {
        DownloadInfo a = request("/slow", "a.bin");
        int id = a.getId();
        // Reads the stored RUNNING status, written when the run starts.
        assertTrue(handler.isDownloading(id));
        // Waits for some bytes so the pause leaves a partial file for the resume to continue.
        await(() -> a.getCurrentBytes() > 0);
        handler.pauseTask(id);
        long kept = a.getCurrentBytes();
        assertEquals(STATUS_PAUSED, a.getStatus());
        // The recorded bytes and the file length agree because each write and its count update
        // happen under one lock.
        assertEquals(kept, new File(dir, "a.bin").length());
        handler.resumeTask(id);
        await(() -> handler.isDownloadSuccessful(id));
        // The resume asked only for what was missing: with 4096 bytes kept the server saw
        // "bytes=4096-".
        assertTrue(server.ranges.contains("bytes=" + kept + "-"));
        assertArrayEquals(BODY, read("a.bin"));

        // The file is overwritten with 1000 zero bytes; restartTask deletes it and starts from 0,
        // so the result is BODY again, not a resume past byte 1000.
        Files.write(new File(dir, "a.bin").toPath(), new byte[1000]);
        handler.restartTask(id);
        await(() -> handler.isDownloadSuccessful(id));
        assertArrayEquals(BODY, read("a.bin"));
        // Removes every task with that URL, record included.
        handler.removeTasks(List.of(a.getUrl()));
        assertNull(handler.getDownloadInfo(id));

        DownloadInfo b = request("/slow-b", "b.bin");
        // b is on a slow path, so the pause lands while it is still running.
        handler.pauseAll();
        assertEquals(STATUS_PAUSED, b.getStatus());
        handler.resumeTask(b.getId());
        // Resumed and cancelled at once; cancelling keeps the record, unlike deleteTask below.
        handler.cancelTask(b.getId());
        assertEquals(STATUS_CANCELED, b.getStatus());
        assertTrue(handler.isTaskRecorded(b.getId()));
        handler.deleteTask(b.getId());
        // Deleting drops the record and the partial file together.
        assertFalse(handler.isTaskRecorded(b.getId()) || new File(dir, "b.bin").exists());

        DownloadInfo c = new DownloadInfo(server.url("/flaky"), dir, "c.bin");
        // Recorded but not started, so reserveTask can mark it WAITING without a run.
        handler.updateInfo(c);
        handler.reserveTask(c.getId());
        assertEquals(STATUS_WAITING, c.getStatus());
        handler.bindDownloadConfig(c.getId(), 0, new DownloadConfig(1), DownloadMode.MAIN, false);
        // A SUB config does not replace a bound MAIN one, so the MAIN config's tries are the ones
        // that must get past the first 500 from the flaky path.
        handler.bindDownloadConfig(c.getId(), 0, new DownloadConfig(0), DownloadMode.SUB, false);
        // Passes no config, expecting the one bound earlier to stay in force.
        handler.startDownload(c.getId(), 0, null, DownloadMode.SUB, false);
        await(() -> handler.isDownloadSuccessful(c.getId()));
    }

    @Test
    public void recordsAndChunks() throws Exception {
        DownloadInfo info = new DownloadInfo(server.url("/file"), dir, "r.bin");
        int id = info.getId();
        handler.updateInfo(info);
        // Two chunks are declared, but only chunk 0 is saved at first.
        info.setChunkCount(2);
        assertTrue(handler.updateDownloadInfo(info));
        handler.saveChunk(new DownloadChunk(id, 0, 10, 100, 0));
        // Still 0 though chunk 0 holds 10 bytes, while only one of the two declared chunks is
        // saved.
        assertEquals(0, handler.getDownloadedLength(id));
        handler.saveChunks(id, List.of(new DownloadChunk(id, 1, 5, 50, 0)));
        handler.updateChunkProgress(id, 0, 30);
        handler.updateChunkLength(id, 1, 0, 70);
        // 35 is chunk 0's progress of 30 plus chunk 1's 5 bytes.
        assertEquals(35, handler.getDownloadedLength(id));
        assertEquals(70, handler.getChunks(id).get(1).getLength());
        handler.updateChunkStatus(id, 1, 0, STATUS_FAILED);
        assertTrue(handler.hasFailedChunk(id));
        // Resetting clears both the progress and the failed chunk status.
        handler.resetChunks(id);
        assertEquals(0, handler.getDownloadedLength(id));
        assertFalse(handler.hasFailedChunk(id));
        // Replacing leaves only the given chunks, so the count drops from two to one.
        handler.replaceChunks(id, List.of(new DownloadChunk(id, 0, 7, 7, 0)));
        assertEquals(1, handler.getChunks(id).size());

        info.setTotalBytes(100);
        info.setCurrentBytes(50);
        // With 50 of 100 bytes recorded, saveInfo returns true and the task goes on to finish;
        // once it has succeeded, saving again returns false.
        assertTrue(handler.saveInfo(info));
        await(() -> handler.isDownloadSuccessful(id));
        assertFalse(handler.saveInfo(info));
        handler.cancelAll();
        // cancelAll removes the record as well as stopping the task.
        assertFalse(handler.isTaskRecorded(id));
    }

    @Test
    public void notificationsPrioritiesEventsAndStatus() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // With these flags showNotification posts nothing; with them swapped it posts one
        // notification.
        handler.setNotificationEnabled(true, false);
        handler.showNotification(7, notification);
        assertEquals(0, shadowOf(manager).size());
        handler.setNotificationEnabled(false, true);
        handler.showNotification(7, notification);
        assertEquals(1, shadowOf(manager).size());
        handler.stopForeground(7);
        // stopForeground takes the posted notification down again.
        assertEquals(0, shadowOf(manager).size());

        handler.setTaskFlag(11, true);
        assertEquals(1, handler.getTaskPriority(11));
        // A task never flagged gets priority 0.
        assertEquals(0, handler.getTaskPriority(12));
        int[] heard = {0};
        handler.addEventListener((id, code) -> heard[0] = id * 10 + code);
        handler.dispatchEvent(2, 4);
        // The listener packs id 2 and code 4 as 2 * 10 + 4 = 42.
        assertEquals(42, heard[0]);
        handler.setStatusInfo(3, new DownloadStatusInfo(STATUS_PAUSED, "held"));
        assertEquals("held", handler.getDownloadStatus(3).error());
        // The local handler reports the service alive and multi-process, yet not bound.
        assertTrue(handler.isServiceAlive() && handler.isMultiProcess());
        assertFalse(handler.isServiceBound());
    }

    @Test
    public void remoteBeforeTheBindFallsBackAndRequestsReachTheService() throws Exception {
        // No binder has been registered yet, so this handler is not bound to the independent
        // service.
        DownloadHandler remote = DownloadHandlerFactory.getHandler(true);
        DownloadInfo info = new DownloadInfo(server.url("/file"), dir, "r.bin");
        remote.startRequest(new DownloadRequest(info, null));
        // The request still reaches the independent service as a started intent and downloads
        // there.
        deliver(independent);
        await(() -> info.getStatus() == STATUS_SUCCESSFUL);
        // The download has finished, yet the unbound handler's own success check answers false.
        assertFalse(remote.isServiceBound() || remote.isDownloadSuccessful(info.getId()));
        assertSame(info, remote.getDownloadInfo(info.getId()));
        assertEquals(List.of(info), remote.getSuccessfulInfosByName("r.bin"));
        // Unbound, the handler answers null here and -1 for a priority, while lookups by id and
        // name still find the info.
        assertNull(remote.getSuccessfulInfosByUrl(info.getUrl()));
        assertEquals(-1, remote.getTaskPriority(-5));
    }

    @Test
    public void remoteCallsReachTheServiceAndComeBack() throws Exception {
        // The independent service's binder is registered and reaches the handler, so the calls
        // below go to the service.
        DownloadHandler remote = bind(independent);
        DownloadInfo info = new DownloadInfo(server.url("/flaky-slow"), dir, "s.bin");
        int id = info.getId();
        assertTrue(remote.updateDownloadInfo(info));
        remote.bindDownloadConfig(id, 0, new DownloadConfig(1), DownloadMode.MAIN, false);
        // The MAIN config bound first is expected to stay; the flaky slow path fails once and then
        // sends slowly enough for the pause below.
        remote.startDownload(id, 0, new DownloadConfig(0), DownloadMode.SUB, false);
        assertTrue(remote.isRunningTask(id));
        // Waits for bytes so the pause lands in the middle of the transfer.
        await(() -> info.getCurrentBytes() > 0);
        remote.pauseTask(id);
        assertEquals(STATUS_PAUSED, remote.getDownloadInfo(id).getStatus());
        remote.resumeTask(id);
        await(() -> remote.isDownloadSuccessful(id));
        assertEquals(100, remote.getDownloadProgress(id));
        assertEquals(BODY.length, remote.getDownloadedLength(id));
        assertNotNull(remote.getDownloadExtraInfo(id).contentType());
        // Only a positive count is asserted: after a pause and resume the speed covers the resumed
        // run alone.
        assertTrue(remote.getDownloadSpeedInfo(id).bytes() > 0);
        remote.setStatusInfo(id, new DownloadStatusInfo(STATUS_PAUSED, "held"));
        assertEquals("held", remote.getDownloadStatus(id).error());
        remote.saveChunk(new DownloadChunk(id, 0, 1, 1, 0));
        assertEquals(1, remote.getChunks(id).size());
        remote.setTaskFlag(id, true);
        assertEquals(1, remote.getTaskPriority(id));
    }

    @Test
    public void remoteChunkSyncThenDisconnect() {
        DownloadHandler remote = bind(independent);
        DownloadChunk chunk = new DownloadChunk(77, 0, 4, 8, 0);
        // The chunk is saved through the local handler; event 1 for task 77 marks it as synced,
        // and the remote side returns a copy with the same progress, not the same object.
        handler.saveChunks(77, List.of(chunk));
        remote.dispatchEvent(1, 77);
        assertTrue(DownloadTaskManager.getInstance(app).syncedTasks.contains(77));
        assertNotSame(chunk, remote.getChunks(77).get(0));
        assertEquals(4, remote.getChunks(77).get(0).getCurrentBytes());
        // Event 2 takes the task out of the synced set.
        remote.dispatchEvent(2, 77);
        assertFalse(DownloadTaskManager.getInstance(app).syncedTasks.contains(77));

        remote.showNotification(3, notification);
        // The notification becomes the independent service's foreground notification.
        assertSame(notification, shadowOf(independent).getLastForegroundNotification());
        remote.stopForeground(3);
        assertTrue(shadowOf(independent).isForegroundStopped());

        DownloadInfo info = new DownloadInfo(server.url("/file"), dir, "d.bin");
        remote.updateDownloadInfo(info);
        // Plays the host dropping the connection, through the first bound connection.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertFalse(remote.isServiceBound());
        // After the disconnect, the info recorded while bound is still found and its progress
        // reads 0.
        assertSame(info, remote.getDownloadInfo(info.getId()));
        assertEquals(0, remote.getDownloadProgress(info.getId()));
        // stopService asks the host to stop the independent service.
        remote.stopService();
        assertEquals(IndependentProcessDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
