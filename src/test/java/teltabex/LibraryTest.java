/*
 * Checks that Library scans each console folder under a temporary home, and that App.gameFor picks
 * a console from a file's extension.
 */
package teltabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wiiuu.core.Config;
import wiiuu.core.Game;
import wiiuu.core.Library;
import wiiuu.core.Systems;

class LibraryTest {
    @Test void scansEachConsoleFolderSortedByName(@TempDir Path home) throws Exception {
        Path roms = home.resolve("user/roms");
        for (String f : List.of("nes/zelda.nes", "nes/Alpha.NES", "nes/notes.txt", "gba/Metroid.gba"))
            Files.createDirectories(roms.resolve(f).getParent()).resolve(Path.of(f).getFileName()).toFile().createNewFile();
        Library library = new Library(new Config(home));
        // Before any rescan the snapshot is empty.
        assertEquals(List.of(), library.snapshot().of(Systems.ALL.get(0)));
        var done = new CompletableFuture<Library.Snapshot>();
        // The listener completes the future with the finished snapshot, which is awaited for up to
        // five seconds.
        library.addListener(done::complete);
        library.rescanAsync();
        var snap = done.get(5, TimeUnit.SECONDS);
        // Alpha sorts before zelda regardless of case, the upper-case .NES file counts, extensions
        // are dropped from names and notes.txt is left out.
        assertEquals(List.of("Alpha", "zelda"), snap.of(Systems.ALL.get(0)).stream().map(Game::name).toList());
        // Systems.ALL index 5 is expected to hold the one gba file and index 1 nothing.
        assertEquals(1, snap.of(Systems.ALL.get(5)).size());
        assertEquals(List.of(), snap.of(Systems.ALL.get(1)));
        // all gathers the three games across every console.
        assertEquals(3, snap.all().size());
    }

    @Test void gameForPicksTheConsoleByTheLastExtension() {
        // Only the last extension counts, in any case, and the name keeps its inner dots.
        Game game = App.gameFor(Path.of("/any/where/a.b.GBA"));
        assertEquals("gba", game.system().id());
        assertEquals("a.b", game.name());
        // A zip and a file with no extension map to no game.
        assertNull(App.gameFor(Path.of("/any/where/a.gba.zip")));
        assertNull(App.gameFor(Path.of("README")));
    }
}
