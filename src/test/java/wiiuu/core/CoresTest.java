/*
 * Checks that Cores.choccyCoreFor returns a core file placed under the home's cores folder in
 * preference to the system's copy; an empty file is enough because only the path is compared.
 */
package wiiuu.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoresTest {
    @Test void aCoreInHomeCoresComesBeforeTheSystemsOne(@TempDir Path home) throws Exception {
        Path mine = Files.createFile(Files.createDirectories(home.resolve("cores")).resolve(Cores.file("nestopia")));
        assertEquals(mine, new Cores(new Config(home)).choccyCoreFor(Systems.ALL.get(0), () -> {}));
    }
}
