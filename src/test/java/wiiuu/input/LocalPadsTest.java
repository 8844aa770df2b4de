/*
 * Feeds LocalPads a fake joystick device file and records what it reports through PadSink. Each
 * 8-byte record is a little-endian time, a 2-byte value, a type and a number. When the file ends,
 * LocalPads calls releaseAll, which completes gone and lets the test compare the recorded calls.
 */
package wiiuu.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalPadsTest implements PadSink {
    List<String> calls = new ArrayList<>();
    CompletableFuture<Object> gone = new CompletableFuture<>();

    public void button(int controller, PadButton button, boolean press) { calls.add(button + " " + press); }
    public void stick(int controller, int stick, float x, float y) { calls.add(stick + " " + x + " " + y); }
    public void releaseAll(int controller) { calls.add("released " + controller); gone.complete(null); }

    @Test void turnsJoystickEventsIntoPadCalls(@TempDir Path pads) throws Exception {
        // (time, value, type, number): B (right) held at the start, left trigger, d-pad down, left stick left
        Files.write(pads.resolve("js1"), HexFormat.of().parseHex(
                "0000000001008101 0000000009000202 0000000001000207 0000000001800200".replace(" ", "")));
        // Must be set before start(), because LocalPads finds its device files through this
        // property.
        System.setProperty("wiiuu.pads", pads.toString());
        new LocalPads(this, false).start();
        // Waits for the end of the file; without this wait, calls would be read while the reader
        // thread is still adding to them.
        gone.get();
        // For example, the first record has value 1, type 0x81 and number 1, and gives "A true".
        // The third (axis 7, value 1) gives "UP false" and then "DOWN true". The last, with value
        // 0x8001 (-32767) on axis 0, gives a full left stick of -1.0.
        assertEquals(List.of("A true", "ZL true", "UP false", "DOWN true", "0 -1.0 0.0", "released 2"), calls);
    }
}
