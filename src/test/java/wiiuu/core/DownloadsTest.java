package wiiuu.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class DownloadsTest {
    /** The first request fails (404); later ones get the core's zip once the test releases them. */
    @Test void coreDownloadFailsOnceThenIsSharedAndUnpacked(@TempDir Path home) throws Exception {
        String file = Cores.file("mupen64plus_next");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(file));
            out.write("core".getBytes());
        }
        AtomicInteger hits = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            boolean first = hits.incrementAndGet() == 1;
            try { if (!first) release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) {}
            x.sendResponseHeaders(first || !x.getRequestURI().getPath().equals("/" + file + ".zip") ? 404 : 200,
                    first ? -1 : zip.size());
            if (!first) x.getResponseBody().write(zip.toByteArray());
            x.close();
        });
        server.start();
        try {
            Config config = new Config(home);
            config.set("choccy.coreUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            Cores cores = new Cores(config);
            GameSystem n64 = Systems.ALL.get(2);
            CountDownLatch ready = new CountDownLatch(1);
            assertTrue(assertThrows(Cores.Downloading.class, () -> cores.choccyCoreFor(n64, ready::countDown)).queued());
            assertTrue(ready.await(10, TimeUnit.SECONDS));
            Cores.Downloading failed = assertThrows(Cores.Downloading.class, () -> cores.choccyCoreFor(n64, () -> {}));
            assertFalse(failed.queued());
            assertTrue(failed.getMessage().contains("HTTP 404"), failed.getMessage());

            CountDownLatch both = new CountDownLatch(2);
            for (int i = 0; i < 2; i++) {
                Cores.Downloading fetching = assertThrows(Cores.Downloading.class, () -> cores.choccyCoreFor(n64, both::countDown));
                assertTrue(fetching.queued());
                assertTrue(fetching.getMessage().startsWith("Fetching"));
            }
            release.countDown();
            assertTrue(both.await(10, TimeUnit.SECONDS));
            assertEquals(2, hits.get());
            assertEquals(home.resolve("cores").resolve(file), cores.choccyCoreFor(n64, () -> {}));
            assertEquals("core", Files.readString(home.resolve("cores").resolve(file)));
        } finally {
            server.stop(0);
        }
    }
}
