/*
 * Plays a generated NES ROM on an installed nestopia core through Choccy.play, watching the colour
 * of one frame pixel and the RAM snapshots the session reports. The first test holds A, saves and
 * loads a state and checks battery RAM over two runs; the second steps through state slots. Both
 * are skipped when the core is not installed.
 */
package wiiuu.core;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wiiuu.input.PadButton;

/** Plays NesRom on the real nestopia core through Choccy.play. */
class ChoccyTest {
    @TempDir Path dir;
    /**
     * Set from the frame and memory callbacks; atomics let the polling test thread read the latest
     * values.
     */
    final AtomicInteger backdrop = new AtomicInteger();
    final AtomicReference<byte[]> ram = new AtomicReference<>();

    /**
     * assumeTrue turns a missing core into a skipped test rather than a failure.
     */
    Choccy.Session start(Path rom) throws Exception {
        Path nestopia = new Cores(new Config(dir)).installed(Systems.ALL.get(0));
        assumeTrue(nestopia != null, "libretro-nestopia is not installed");
        // Pixel (4, 0) is the backdrop.
        return Choccy.play(nestopia, rom, dir.resolve("saves"), dir, Map.of(),
                (argb, w, h, millis) -> backdrop.set(argb[4]), dir.resolve("logs/runner.log"));
    }

    /**
     * Polls every 50 ms up to 200 times, about ten seconds, then asserts once more so a failure
     * names what was awaited.
     */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean(), what);
    }

    /**
     * Red when the red byte (bits 16 to 23) beats the blue byte (bits 0 to 7).
     */
    boolean red() { return (backdrop.get() >> 16 & 255) > (backdrop.get() & 255); }

    @Test void playsTheRomWithInputStatesAndBatteryRam() throws Exception {
        Path rom = NesRom.write(dir.resolve("game.nes"));
        // Both runs share the saves folder, so the second sees the battery RAM the first left
        // behind.
        for (int run = 1; run <= 2; run++) {
            // Cleared so the awaits only see values from this run's session.
            backdrop.set(0);
            ram.set(null);
            Choccy.Session s = start(rom);
            s.watchMemory(ram::set);
            await("blue frames and RAM", () -> backdrop.get() != 0 && !red() && ram.get() != null);
            if (run == 1) {
                s.button(0, PadButton.A, true);
                // The ROM is expected to turn red and store 0x80 at NesRom.JOYPAD while A is held.
                await("red while A is held", () -> red() && ram.get()[NesRom.JOYPAD] == (byte) 0x80);
                // Byte 0x11 serves as a frame counter, read while A is still held.
                int saved = ram.get()[0x11] & 255;
                assertEquals("Saved state 0", s.state("save"));
                s.button(0, PadButton.A, false);
                // The subtraction wraps by & 255: saved 250 and now 60 gives 66, more than a
                // second of frames.
                await("a second later, A let go", () -> (ram.get()[0x11] - saved & 255) > 60 && ram.get()[NesRom.JOYPAD] == 0);
                assertEquals("Loaded state 0", s.state("load"));
                byte[] before = ram.get();
                // Each snapshot is a new array, so a changed reference means a frame ran after the
                // load.
                await("a frame after loading", () -> ram.get() != before);
                // The counter is back within ten frames of the saved value, so the state restored
                // it.
                assertTrue((ram.get()[0x11] - saved & 255) < 10, "the frame counter is back where it was saved");
            }
            s.quit();
            // After quit the process must exit with status 0 within ten seconds, and the battery
            // RAM must then be on disk.
            assertTrue(s.process().waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, s.process().exitValue());
            byte[] srm = Files.readAllBytes(dir.resolve("saves/game.srm"));
            assertEquals(run, srm[1], "starts counted in battery RAM");
        }
    }

    /**
     * Slot numbers wrap from 0 down to 9 and back up, and saving in slot 1 writes game.state1
     * while slot 0 stays empty.
     */
    @Test void stateSlotsWrapAndEachSlotIsItsOwnFile() throws Exception {
        Choccy.Session s = start(NesRom.write(dir.resolve("game.nes")));
        assertEquals("State slot 0 is empty", s.state("load"));
        assertEquals("State slot 9", s.state("slotdown"));
        assertEquals("State slot 0", s.state("slotup"));
        assertEquals("State slot 1", s.state("slotup"));
        assertEquals("Saved state 1", s.state("save"));
        assertTrue(Files.exists(dir.resolve("saves/game.state1")));
        s.state("slotdown");
        assertEquals("State slot 0 is empty", s.state("load"));
        s.quit();
    }
}
