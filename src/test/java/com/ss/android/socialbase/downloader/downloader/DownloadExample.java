/*
 * Runs three downloads end to end and prints each result: one through this process's handler, one
 * through the independent service after binding to it, and one to a path the test server answers
 * with 404, so the last line shows a failed status and its error. Each download sends a request,
 * hands the queued intents to the matching service and waits until the handler no longer reports
 * the task running.
 */
package com.ss.android.socialbase.downloader.downloader;

import static com.ss.android.socialbase.downloader.downloader.TestServer.*;

import android.app.Application;
import android.app.Service;

import com.bytedance.bdtracker.DownloadInfo;
import com.bytedance.bdtracker.DownloadRequest;
import com.bytedance.bdtracker.DownloadStatusInfo;
import com.ss.android.socialbase.downloader.impls.DownloadHandlerFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the library as an app would, with Robolectric as the Android host: mvn -B test -Dtest=DownloadExample */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Initialised first, since the factory keys its handlers to the DownloadCache that
        // DownloadComponents reports.
        DownloadComponents.init(app, true);
        TestServer server = new TestServer();
        String dir = Files.createTempDirectory("downloads").toString();
        Service service = Robolectric.setupService(DownloadService.class);
        Service independent = Robolectric.setupService(IndependentProcessDownloadService.class);
        // Bound before use, so the remote handler talks to the independent service through its
        // binder.
        DownloadHandler remote = bind(independent);

        download(DownloadHandlerFactory.getHandler(false), service, new DownloadInfo(server.url("/local.bin"), dir, "local.bin"));
        download(remote, independent, new DownloadInfo(server.url("/independent.bin"), dir, "independent.bin"));
        download(DownloadHandlerFactory.getHandler(false), service, new DownloadInfo(server.url("/missing.bin"), dir, "missing.bin"));
    }

    private static void download(DownloadHandler handler, Service service, DownloadInfo info) throws Exception {
        int id = info.getId();
        handler.startRequest(new DownloadRequest(info, null));
        // The request reaches the service as a started intent; deliver hands it over, as the host
        // would.
        deliver(service);
        // Waiting on the running check covers success and failure alike, so the 404 download does
        // not hang.
        await(() -> !handler.isRunningTask(id));
        DownloadStatusInfo status = handler.getDownloadStatus(id);
        System.out.printf("%s task %d: status %d, progress %d%%, downloaded %d bytes, file %d bytes, error %s%n", handler.getClass().getSimpleName(), id, status.status(),
                handler.getDownloadProgress(id), handler.getDownloadedLength(id), new File(info.getSavePath(), info.getName()).length(), status.error());
    }
}
