package wiiuu.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Fetches cores and a Java for the runner (the issue "Downloads"). */
final class Downloads {
    private Downloads() {}

    /** The callbacks waiting for each core download under way. */
    private static final Map<String, List<Runnable>> RUNNING = new HashMap<>();
    private static final Map<String, String> FAILED = new ConcurrentHashMap<>();
    private static final String ARCH = System.getProperty("os.arch");
    private static final boolean X64 = ARCH.equals("amd64") || ARCH.equals("x86_64");

    /** Starts (or joins) the download of a core file into HOME/cores; true when onReady will run. */
    static boolean core(Config config, String file, Runnable onReady) {
        synchronized (RUNNING) {
            List<Runnable> waiting = RUNNING.get(file);
            if (waiting != null) return waiting.add(onReady);
            RUNNING.put(file, new ArrayList<>(List.of(onReady)));
        }
        String base = config.get("choccy.coreUrl", "https://buildbot.libretro.com/nightly/"
                + (Cores.OS.startsWith("windows") ? "windows/" : Cores.OS.startsWith("mac") ? "apple/osx/" : "linux/")
                + (X64 ? "x86_64" : Cores.OS.startsWith("mac") && ARCH.equals("aarch64") ? "arm64" : ARCH) + "/latest/");
        background("core " + file, () -> {
            Path cores = config.home().resolve("cores");
            try {
                unzip(fetch(base + file + ".zip", cores), cores);
                if (!Files.isRegularFile(cores.resolve(file))) throw new IOException("the zip holds no " + file);
            } catch (IOException | RuntimeException e) {
                System.err.println("[downloads] " + file + ": " + e);
                FAILED.put(file, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            }
            List<Runnable> waiting;
            synchronized (RUNNING) { waiting = RUNNING.remove(file); }
            waiting.forEach(Runnable::run);
        });
        return true;
    }

    /** The reason the last download of this file failed, once, or null. */
    static String failed(String file) { return FAILED.remove(file); }

    /** The Java archive to fetch, or null when there is none for this OS and CPU. */
    private static String javaUrl() {
        String os = Cores.OS.startsWith("windows") ? "windows" : Cores.OS.startsWith("mac") ? "mac"
                : Cores.OS.startsWith("linux") ? "linux" : null;
        String arch = X64 ? "x64" : ARCH.equals("aarch64") ? "aarch64" : null;
        return System.getProperty("choccy.javaUrl", os == null || arch == null ? null
                : "https://api.adoptium.net/v3/binary/latest/25/ga/" + os + "/" + arch + "/jre/hotspot/normal/eclipse");
    }

    static boolean canGetJava() { return javaUrl() != null; }

    /** Fetches a Java runtime into javaDir, then runs done. */
    static void getJava(Path javaDir, Runnable done) {
        background("java", () -> {
            try {
                Files.createDirectories(javaDir.getParent());
                Path archive = fetch(javaUrl(), javaDir.getParent());
                // Unpacked beside it first, so a broken download never leaves a half Java in javaDir.
                Path dir = Files.createTempDirectory(javaDir.getParent(), "java");
                boolean zip;
                try (InputStream in = Files.newInputStream(archive)) { zip = in.read() == 'P'; }
                if (zip) unzip(archive, dir);
                else if (new ProcessBuilder("tar", "-xf", archive.toString(), "-C", dir.toString()).inheritIO()
                        .start().waitFor() != 0) throw new IOException("tar could not unpack " + javaUrl());
                Files.delete(archive);
                Files.move(dir, javaDir);
            } catch (IOException | InterruptedException | RuntimeException e) {
                System.err.println("[downloads] java from " + javaUrl() + ": " + e);
            }
            done.run();
        });
    }

    private static void background(String name, Runnable job) {
        Thread t = new Thread(job, "download " + name);
        t.setDaemon(true);
        t.start();
    }

    /** Downloads url into a temporary file in dir. */
    private static Path fetch(String url, Path dir) throws IOException {
        Files.createDirectories(dir);
        Path file = Files.createTempFile(dir, "download", ".part");
        try {
            HttpResponse<Path> r = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                    .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofFile(file));
            if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode() + " for " + url);
            return file;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } catch (IOException e) {
            Files.deleteIfExists(file);
            throw e.getMessage() == null ? new IOException("no answer from " + url, e) : e;
        }
    }

    /** Unpacks the zip into dir (each file whole, then moved in place) and deletes it. */
    private static void unzip(Path zip, Path dir) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                Path out = dir.resolve(entry.getName()).normalize();
                if (!out.startsWith(dir)) throw new IOException("bad zip entry " + entry.getName());
                if (entry.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Path part = Files.createTempFile(out.getParent(), "unzip", ".part");
                try (InputStream in = z.getInputStream(entry)) { Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING); }
                // A zip keeps no Unix modes here: the programs of a Java are in bin/.
                if (out.getParent().endsWith("bin")) part.toFile().setExecutable(true);
                Files.move(part, out, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.delete(zip);
        }
    }
}
