/*
 * Scans romBase()/<console id>/ for each console in Systems.ALL on a daemon thread, builds an
 * immutable Snapshot and swaps it in. Every listener then gets it, on that scan thread. snapshot()
 * always returns the last complete scan, or an empty one before the first scan.
 */
package wiiuu.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** The games found under romBase()/&lt;console id&gt;/, rescanned on demand. */
public final class Library {

    /** One scan's result. */
    public record Snapshot(Map<GameSystem, List<Game>> bySystem, List<Game> all) {
        public List<Game> of(GameSystem system) { return bySystem.getOrDefault(system, List.of()); }
    }

    private final Config config;
    /**
     * Volatile so that other threads see the new snapshot as soon as the scan assigns it.
     */
    private volatile Snapshot snapshot = new Snapshot(Map.of(), List.of());
    /**
     * Copy-on-write, so listeners can be added while a scan thread is notifying them.
     */
    private final List<Consumer<Snapshot>> listeners = new CopyOnWriteArrayList<>();

    public Library(Config config) { this.config = config; }

    public Snapshot snapshot() { return snapshot; }

    public void addListener(Consumer<Snapshot> listener) { listeners.add(listener); }

    public void rescanAsync() {
        Thread t = new Thread(() -> {
            snapshot = scan();
            for (var l : listeners) l.accept(snapshot);
        }, "library-scan");
        t.setDaemon(true);
        t.start();
    }

    private Snapshot scan() {
        Map<GameSystem, List<Game>> by = new HashMap<>();
        List<Game> all = new ArrayList<>();
        for (GameSystem system : Systems.ALL) {
            List<Game> games = new ArrayList<>();
            try (Stream<Path> files = Files.list(config.romBase().resolve(system.id()))) {
                // Only plain files with one of the console's extensions count; subfolders are not
                // entered.
                files.filter(f -> Files.isRegularFile(f) && system.matches(f.getFileName().toString())).forEach(f -> {
                    String file = f.getFileName().toString();
                    // matches() guarantees a dot, so the name is the file name without its last
                    // extension: "Tetris.gb" gives "Tetris".
                    games.add(new Game(system, file.substring(0, file.lastIndexOf('.')), f, List.of()));
                });
            } catch (IOException missing) {
                // A missing or unreadable folder is skipped. That console then has no bySystem
                // entry, and of() returns an empty list for it.
                continue;
            }
            games.sort(Comparator.comparing(Game::name, String.CASE_INSENSITIVE_ORDER));
            by.put(system, List.copyOf(games));
            all.addAll(games);
        }
        return new Snapshot(by, List.copyOf(all));
    }
}
