package wiiuu.input;

import static wiiuu.input.PadButton.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads the Linux joystick devices js* in the folder named by system property wiiuu.pads (default
 * /dev/input) and reports to a PadSink, jsN as controller N+1.
 */
public final class LocalPads {
    /** Buttons by position, in the joystick numbering of an Xbox-style pad (bottom, right, left, top, ...). */
    private static final PadButton[] BUTTONS = {B, A, Y, X, L, R, MINUS, PLUS, HOME};
    /** Axes read as buttons (negative, positive): the triggers 2 and 5, and the d-pad 6 and 7. */
    private static final PadButton[][] DIGITAL = {null, null, {null, ZL}, null, null, {null, ZR}, {LEFT, RIGHT}, {UP, DOWN}};

    private final PadSink sink;
    private final boolean verbose;

    public LocalPads(PadSink sink, boolean verbose) {
        this.sink = sink;
        this.verbose = verbose;
    }

    public void start() {
        Path folder = Path.of(System.getProperty("wiiuu.pads", "/dev/input"));
        daemon(() -> {
            Map<Path, Thread> readers = new HashMap<>(); // the device's removal interrupts its reader
            while (true) { // pads can be plugged in at any time, so the folder is looked at every second
                Set<Path> present = new HashSet<>();
                try (DirectoryStream<Path> devices = Files.newDirectoryStream(folder, "js*")) {
                    for (Path device : devices) if (device.getFileName().toString().matches("js\\d+")) present.add(device);
                } catch (IOException noFolder) {}
                for (Path device : present) {
                    // A reader ends when its FIFO's writer closes; it waits for the next one.
                    Thread reader = readers.get(device);
                    if (reader == null || !reader.isAlive()) readers.put(device, daemon(() -> read(device), "pad-" + device.getFileName()));
                }
                readers.entrySet().removeIf(reader -> {
                    if (present.contains(reader.getKey())) return false;
                    reader.getValue().interrupt(); // ends a read in progress (the channel is interruptible)
                    return true;
                });
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            }
        }, "pads");
    }

    private static Thread daemon(Runnable work, String name) {
        Thread t = new Thread(work, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void read(Path device) {
        int controller = Integer.parseInt(device.getFileName().toString().substring(2)) + 1;
        boolean found = false;
        // Opening a FIFO waits here for its writer; a joystick device opens at once.
        try (InputStream in = Files.newInputStream(device)) {
            found = true;
            if (verbose) System.out.println("[pads] " + device + " is controller " + controller);
            byte[] e = new byte[8];
            float[] axes = new float[8];
            int[] held = new int[8];
            while (in.readNBytes(e, 0, 8) == 8) {
                int value = (short) (e[4] & 0xff | e[5] << 8), type = e[6] & 0x7f, number = e[7] & 0xff;
                if (type == 1 && number < BUTTONS.length) sink.button(controller, BUTTONS[number], value != 0);
                if (type != 2 || number >= 8) continue;
                if (DIGITAL[number] == null) { // sticks: axes 0/1 and 3/4
                    axes[number] = Math.max(-1f, value / 32767f);
                    int stick = number / 3;
                    sink.stick(controller, stick, axes[stick * 3], axes[stick * 3 + 1]);
                    continue;
                }
                // A trigger counts as pressed past half way; a button is reported only when it changes.
                int now = number == 2 || number == 5 ? (value > 0 ? 1 : 0) : Integer.signum(value);
                if (now == held[number]) continue;
                if (held[number] != 0) sink.button(controller, DIGITAL[number][held[number] > 0 ? 1 : 0], false);
                if (now != 0) sink.button(controller, DIGITAL[number][now > 0 ? 1 : 0], true);
                held[number] = now;
            }
        } catch (IOException gone) {
        }
        if (found) {
            sink.releaseAll(controller);
            if (verbose) System.out.println("[pads] " + device + " is gone");
        }
    }
}
