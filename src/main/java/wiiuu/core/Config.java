/*
 * Loads HOME/config.properties once, when constructed, and keeps the settings in memory. get and
 * set work only on that copy, and nothing reaches disk until save() writes every key back. A
 * missing file just starts with no settings. The path helpers derive the logs, user and ROM
 * folders from HOME; romBase uses HOME/user/roms unless roms.base names another folder.
 */
package wiiuu.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** The settings, kept as properties in HOME/config.properties. */
public final class Config {
    private final Path home;
    private final Properties props = new Properties();

    public Config(Path home) {
        this.home = home;
        Path file = file();
        if (Files.isRegularFile(file)) {
            // An unreadable file is thrown as UncheckedIOException, so a Config is never built
            // with only part of its settings.
            try (InputStream in = Files.newInputStream(file)) { props.load(in); }
            catch (IOException e) { throw new UncheckedIOException(e); }
        }
    }

    public static Path defaultHome() { return Path.of(System.getProperty("user.home"), ".wiiuu"); }

    private Path file() { return home.resolve("config.properties"); }

    public synchronized String get(String key, String def) { return props.getProperty(key, def); }

    public boolean getBool(String key, boolean def) { return Boolean.parseBoolean(get(key, Boolean.toString(def))); }

    /** Null removes the key. Only save() writes the file. */
    public synchronized void set(String key, String value) {
        if (value == null) props.remove(key);
        else props.setProperty(key, value);
    }

    public synchronized void save() {
        try {
            // HOME is created first so that the first save on a new machine works. A failure is
            // only printed, and the settings stay in memory.
            Files.createDirectories(home);
            try (OutputStream out = Files.newOutputStream(file())) { props.store(out, null); }
        } catch (IOException e) {
            System.err.println("[config] not saved: " + e);
        }
    }

    public Path home() { return home; }

    public Path logDir() { return home.resolve("logs"); }

    public Path userHome() { return home.resolve("user"); }

    public Path romBase() {
        String base = get("roms.base", "");
        return base.isBlank() ? userHome().resolve("roms") : Path.of(base);
    }
}
