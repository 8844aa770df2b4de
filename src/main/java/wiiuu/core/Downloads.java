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

/** Fetches cores and a Java for the runner (the issue "Downloads"). */
final class Downloads {
    private Downloads() {}

    /** The callbacks waiting on each core download. */
    private static final Map<String, List<Runnable>> RUNNING = new HashMap<>();
    private static final Map<String, String> FAILED = new ConcurrentHashMap<>();
    private static final String ARCH = System.getProperty("os.arch").replace("amd64", "x86_64");
    private static final String OS = Cores.OS.startsWith("windows") ? "windows" : Cores.OS.startsWith("mac") ? "mac"
            : Cores.OS.startsWith("linux") ? "linux" : null;

    /** Starts (or joins) the download of a core file into HOME/cores; true when onReady will run. */
    static boolean core(Config config, String file, Runnable onReady) {
        synchronized (RUNNING) {
            if (RUNNING.containsKey(file)) return RUNNING.get(file).add(onReady);
            RUNNING.put(file, new ArrayList<>(List.of(onReady)));
        }
        String url = config.get("choccy.coreUrl", "https://buildbot.libretro.com/nightly/" + ("mac".equals(OS)
                ? "apple/osx/" + ARCH.replace("aarch64", "arm64") : OS + "/" + ARCH) + "/latest/") + file + ".zip";
        background(() -> {
            Path cores = config.home().resolve("cores");
            try (ZipInputStream in = new ZipInputStream(fetch(url))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                    // Moved in whole, so a Play meanwhile never finds half a core.
                    Path part = Files.createTempFile(Files.createDirectories(cores), "download", ".part");
                    Files.copy(in, part, REPLACE_EXISTING);
                    Files.move(part, cores.resolve(e.getName()), REPLACE_EXISTING);
                }
                if (!Files.isRegularFile(cores.resolve(file))) throw new IOException("the zip holds no " + file);
            } catch (Exception e) {
                System.err.println("[downloads] " + file + ": " + e);
                FAILED.put(file, String.valueOf(e.getMessage()));
            }
            List<Runnable> waiting;
            synchronized (RUNNING) { waiting = RUNNING.remove(file); }
            waiting.forEach(Runnable::run);
        });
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
        background(() -> {
            try (InputStream in = fetch(url)) {
                // Unpacked beside javaDir first, so a failure never leaves half a Java in it.
                Path dir = Files.createTempDirectory(Files.createDirectories(javaDir.getParent()), "java");
                // tar keeps the modes of bin/; on Windows and macOS (bsdtar) it unpacks a .zip too.
                Process tar = new ProcessBuilder("tar", "-xzf", "-", "-C", dir.toString())
                        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                try (OutputStream out = tar.getOutputStream()) { in.transferTo(out); }
                if (tar.waitFor() != 0) throw new IOException("tar could not unpack it");
                Files.move(dir, javaDir);
            } catch (Exception e) {
                System.err.println("[downloads] " + url + ": " + e);
            }
            done.run();
        });
    }

    private static void background(Runnable job) {
        Thread t = new Thread(job, "download");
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
