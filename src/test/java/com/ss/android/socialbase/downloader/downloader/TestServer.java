package com.ss.android.socialbase.downloader.downloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ss.android.socialbase.downloader.impls.DownloadHandlerFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * A download server on 127.0.0.1. It serves BODY at any path, from the Range it is asked for;
 * "/missing..." answers 404, "/flaky..." 500 at its first request; a "slow" path gets 1 KiB at a time.
 */
public class TestServer {
    /**
     * 32 KiB, filled in the constructor with seed 1, so every server serves the same bytes.
     */
    public static final byte[] BODY = new byte[32 * 1024];
    /** The Range header of each request, "null" for none. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * A "/flaky" path fails only while add still returns true, which is at its first request.
     */
    private final Set<String> failed = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public TestServer() throws IOException {
        new Random(1).nextBytes(BODY);
        // Port 0 takes a free port; url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a slow response does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits up to ten seconds for the condition, then asserts it. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 checks 20 ms apart, about ten seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        // Asserted once more, so a timeout fails the test.
        assertTrue(condition.getAsBoolean());
    }

    /** The host's part: hands the intents started so far to the running service. */
    public static void deliver(Service service) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** The host's part of a bind: the independent service's binder reaches the handler. */
    public static DownloadHandler bind(Service independent) {
        Application app = RuntimeEnvironment.getApplication();
        // Registered before getHandler, so the handler's bind receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IndependentProcessDownloadService.class), independent.onBind(null));
        DownloadHandler remote = DownloadHandlerFactory.getHandler(true);
        // Running the main looper delivers the connection callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(remote.isServiceBound());
        return remote;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        try {
            // && binds before ||: "/missing" always fails, "/flaky" only the first time.
            if (path.startsWith("/missing") || path.startsWith("/flaky") && failed.add(path)) {
                exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 500, -1);
                return;
            }
            // Keeps only the digits of an open-ended range: "bytes=10240-" gives 10240.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // 206 whenever a Range came. For example, 32768 - 10240 = 22528 bytes.
            exchange.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
            for (int i = from; i < BODY.length; i += 1024) {
                exchange.getResponseBody().write(BODY, i, Math.min(1024, BODY.length - i));
                exchange.getResponseBody().flush();
                // A slow path waits 30 ms after each KiB, about a second for the whole body.
                if (path.contains("slow")) {
                    Thread.sleep(30);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client stopped reading
        } finally {
            exchange.close();
        }
    }
}
