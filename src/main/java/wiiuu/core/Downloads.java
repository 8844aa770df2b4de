/*
 * Runs core and Java downloads on daemon threads. once() joins repeated requests for the same key
 * into one download, whose callbacks all run when it ends, whether it worked or not. Core failures
 * are recorded in FAILED by file name, and callers read them afterwards through failed(), which
 * removes them. Both downloads unpack into a temporary place next to the target and move the
 * result in whole.
 */
package wiiuu.core;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Fetches cores and a Java for the runner. */
final class Downloads {
    private Downloads() {}

    /** Callbacks waiting on each download: a core's file, or "java". */
    private static final Map<String, List<Runnable>> RUNNING = new HashMap<>();
    /**
     * A concurrent map, because download threads write it while callers read it. It holds one
     * reason per file until failed() takes it.
     */
    private static final Map<String, String> FAILED = new ConcurrentHashMap<>();
    static final String ARCH = System.getProperty("os.arch").replace("amd64", "x86_64");
    /**
     * Null on any OS other than Windows, macOS or Linux, which makes canGetJava false unless
     * choccy.javaUrl is set.
     */
    private static final String OS = Cores.OS.startsWith("windows") ? "windows" : Cores.OS.startsWith("mac") ? "mac"
            : Cores.OS.startsWith("linux") ? "linux" : null;

    /** Starts (or joins) the download of a core file into HOME/cores; true when onReady will run. */
    static boolean core(Config config, String file, Runnable onReady) {
        // choccy.coreUrl replaces only the base; the file name and ".zip" are always appended. For
        // example, Linux on x86_64 with nestopia_libretro.so ends in
        // linux/x86_64/latest/nestopia_libretro.so.zip, and macOS on aarch64 uses apple/osx/arm64.
        String url = config.get("choccy.coreUrl", "https://buildbot.libretro.com/nightly/" + ("mac".equals(OS)
                ? "apple/osx/" + ARCH.replace("aarch64", "arm64") : OS + "/" + ARCH) + "/latest/") + file + ".zip";
        Path cores = config.home().resolve("cores");
        once(file, onReady, () -> {
            try (ZipInputStream in = new ZipInputStream(fetch(url))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                    // Moved in whole: a Play meanwhile never finds half a core.
                    Path part = Files.createTempFile(Files.createDirectories(cores), "core", null);
                    Files.copy(in, part, REPLACE_EXISTING);
                    Files.move(part, cores.resolve(e.getName()), REPLACE_EXISTING);
                }
                // Every entry is unpacked under its own name, but the download only succeeds if
                // the zip held the requested file.
                if (!Files.isRegularFile(cores.resolve(file))) throw new IOException("the zip holds no " + file);
            } catch (Exception e) {
                System.err.println("[downloads] " + file + ": " + e);
                // An exception with no message is stored as "null", so a failure always leaves a
                // non-null reason.
                FAILED.put(file, String.valueOf(e.getMessage()));
            }
        });
        // The callback was added either to a running download or to the one just started, so the
        // result is always true.
        return true;
    }

    /** The reason the last download of this file failed, once, or null. */
    static String failed(String file) { return FAILED.remove(file); }

    static boolean canGetJava() {
        return System.getProperty("choccy.javaUrl") != null || OS != null && ARCH.matches("x86_64|aarch64");
    }

    /** Fetches a Java runtime into javaDir, then runs done. */
    static void getJava(Path javaDir, Runnable done) {
        String url = System.getProperty("choccy.javaUrl", "https://api.adoptium.net/v3/binary/latest/25/ga/" + OS + "/"
                + ARCH.replace("x86_64", "x64") + "/jre/hotspot/normal/eclipse");
        once("java", done, () -> {
            try (InputStream in = fetch(url)) {
                // Unpacked beside javaDir, then moved in whole.
                Path dir = Files.createTempDirectory(Files.createDirectories(javaDir.getParent()), "java");
                // tar keeps bin/'s modes; on Windows and macOS (bsdtar) it takes a .zip too.
                Process tar = new ProcessBuilder("tar", "-xzf", "-", "-C", dir.toString())
                        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                // Closing tar's input ends the archive it reads from stdin; without the close, tar
                // would keep waiting and waitFor would not return.
                try (OutputStream out = tar.getOutputStream()) { in.transferTo(out); }
                if (tar.waitFor() != 0) throw new IOException("tar could not unpack it");
                // The finished folder is moved in last, so a failed unpack never leaves a partial
                // javaDir. The temp folder shares javaDir's parent, so the move stays on one file
                // system.
                Files.move(dir, javaDir);
            } catch (Exception e) {
                // Java failures are only printed; FAILED records core failures alone.
                System.err.println("[downloads] " + url + ": " + e);
            }
        });
    }

    /** Runs job on a daemon thread unless one for key runs; then the callbacks. */
    private static void once(String key, Runnable done, Runnable job) {
        synchronized (RUNNING) {
            // A request for a key that is already running only adds its callback and starts
            // nothing.
            if (RUNNING.containsKey(key) && RUNNING.get(key).add(done)) return;
            RUNNING.put(key, new ArrayList<>(List.of(done)));
        }
        Thread t = new Thread(() -> {
            job.run();
            List<Runnable> waiting;
            // The list is removed under the lock before the callbacks run. A request that arrives
            // after this starts a fresh download instead of joining one that has finished.
            synchronized (RUNNING) { waiting = RUNNING.remove(key); }
            waiting.forEach(Runnable::run);
        });
        t.setDaemon(true);
        t.start();
    }

    private static InputStream fetch(String url) throws IOException {
        try {
            var r = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                    .send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofInputStream());
            if (r.statusCode() == 200) return r.body();
            throw new IOException("HTTP " + r.statusCode() + " for " + url);
        } catch (IOException | InterruptedException e) {
            // A refused connection has no message.
            throw new IOException(e.getMessage() == null ? "no answer from " + url : e.getMessage(), e);
        }
    }
}
