/*
 * Serves a core zip from a local HTTP server that answers 404 first and then holds its reply until
 * released. Checks that choccyCoreFor throws a queued Downloading while fetching, reports the
 * failure to the next caller, lets later callers share a single download and afterwards returns
 * the unpacked file under home/cores.
 */
package wiiuu.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class DownloadsTest {
    @Test @Timeout(20) void coreDownloadFailsOnceThenIsSharedAndUnpacked(@TempDir Path home) throws Exception {
        var file = Cores.file("mupen64plus_next");
        var zip = new ByteArrayOutputStream();
        // The zip holds one empty entry named after the core file.
        try (var out = new ZipOutputStream(zip)) { out.putNextEntry(new ZipEntry(file)); }
        // 404, then the zip once both Plays asked.
        var hits = new AtomicInteger();
        var asked = new CountDownLatch(1);
        // Port 0 lets the system pick a free port.
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/" + file + ".zip", x -> {
            boolean ok = hits.incrementAndGet() > 1;
            try { if (ok) asked.await(); } catch (InterruptedException e) {}
            // The same zip length is declared for the 404 and the 200 reply.
            x.sendResponseHeaders(ok ? 200 : 404, zip.size());
            x.getResponseBody().write(zip.toByteArray());
            x.close();
        });
        server.start();
        var config = new Config(home);
        // Points core downloads at the local server.
        config.set("choccy.coreUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        var cores = new Cores(config);
        var n64 = Systems.ALL.get(2);
        CountDownLatch failed = new CountDownLatch(1), ready = new CountDownLatch(2);
        // The first call starts the download and throws a queued Downloading; its callback runs
        // when that attempt ends, here after the 404.
        assertTrue(assertThrows(Cores.Downloading.class, () -> cores.choccyCoreFor(n64, failed::countDown)).queued());
        failed.await();
        // After the failure, a call without a callback gets a Downloading that is not queued and
        // carries the HTTP error.
        var said = assertThrows(Cores.Downloading.class, () -> cores.choccyCoreFor(n64, null));
        assertTrue(!said.queued() && said.getMessage().contains("HTTP 404"));
        // Both calls queue on the download; each callback counts down ready when it finishes.
        for (int i = 0; i < 2; i++)
            assertTrue(assertThrows(Cores.Downloading.class, () -> cores.choccyCoreFor(n64, ready::countDown)).queued());
        // The reply is released only after both calls, so they are served by one shared request.
        asked.countDown();
        ready.await();
        server.stop(0);
        // Two requests in total: the failed one and the shared one.
        assertEquals(2, hits.get());
        // Once unpacked, the core is returned directly instead of throwing.
        assertEquals(home.resolve("cores/" + file), cores.choccyCoreFor(n64, null));
    }
}
