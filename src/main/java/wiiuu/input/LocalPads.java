/*
 * Polls a folder for Linux joystick devices named js followed by digits and keeps one daemon
 * reader thread per device. Each reader decodes the device's 8-byte events into PadSink button and
 * stick calls, numbering device jsN as controller N+1. When a device disappears or its reader
 * ends, that controller's buttons are released, and any device still listed gets a fresh reader on
 * the next poll.
 */
package wiiuu.input;

import static wiiuu.input.PadButton.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads the Linux joystick devices and reports to a PadSink. */
public final class LocalPads {
    /** By position; an Xbox-style pad's are bottom, right, left, top, LB, RB, back, start, guide. */
    private static final PadButton[] BUTTONS = {B, A, Y, X, L, R, MINUS, PLUS, HOME};

    private final PadSink sink;
    private final boolean verbose;

    public LocalPads(PadSink sink, boolean verbose) {
        this.sink = sink;
        this.verbose = verbose;
    }

    public void start() {
        daemon(this::watch);
    }

    private void watch() {
        File folder = new File(System.getProperty("wiiuu.pads", "/dev/input"));
        // Touched only by the watcher thread, mapping each device name to its reader.
        Map<String, Thread> readers = new HashMap<>();
        while (true) {
            String[] names = folder.list((dir, name) -> name.matches("js\\d+"));
            // File.list gives null when the folder is missing or unreadable, which is treated as
            // no devices.
            List<String> present = List.of(names == null ? new String[0] : names);
            for (String name : readers.keySet()) // removed: a FIFO's reader may still wait
                if (!present.contains(name)) sink.releaseAll(Integer.parseInt(name.substring(2)) + 1);
            // Dropping removed names means a device that comes back later gets a new reader.
            readers.keySet().retainAll(present);
            // A live reader is kept; a new device, or one whose reader has ended, gets a new
            // daemon thread, so a reader that stopped is retried a second later.
            for (String name : present)
                readers.compute(name, (key, reader) -> reader != null && reader.isAlive() ? reader
                        : daemon(() -> read(new File(folder, key))));
            // An interrupt ends the watcher loop.
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
        }
    }

    private static Thread daemon(Runnable work) {
        Thread t = new Thread(work);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void read(File device) {
        // The digits after "js" give the number, so js2 is controller 3.
        int controller = Integer.parseInt(device.getName().substring(2)) + 1;
        byte[] e = new byte[8];
        // Holds the last value of axes 0, 1, 3 and 4; slot 2 is never written because axis 2 is a
        // trigger.
        float[] sticks = new float[5];
        FileInputStream in;
        try { in = new FileInputStream(device); } catch (IOException unreadable) { return; } // a FIFO waits for its writer
        if (verbose) System.out.println("[pads] " + device + " is controller " + controller);
        try (in) {
            // Runs until a read comes back short, which happens at end of stream.
            while (in.readNBytes(e, 0, 8) == 8) {
                // Per the Linux joystick event layout: bytes 4 and 5 are a little-endian signed
                // value (0xFF, 0x7F gives 32767), byte 6 is the type with the initial-state flag
                // 0x80 masked off so startup state counts as ordinary events, and byte 7 is the
                // button or axis number.
                int value = (short) (e[4] & 0xff | e[5] << 8), type = e[6] & 0x7f, n = e[7] & 0xff;
                // Type 1 is a button; type 2 is an axis, where axes 2 and 5 are triggers that
                // press when past centre and axes 6 and 7 are the hat, sending both directions so
                // the release of one is reported.
                if (type == 1 && n < BUTTONS.length) sink.button(controller, BUTTONS[n], value != 0);
                else if (type == 2 && (n == 2 || n == 5)) sink.button(controller, n == 2 ? ZL : ZR, value > 0);
                else if (type == 2 && (n == 6 || n == 7)) {
                    sink.button(controller, n == 6 ? LEFT : UP, value < 0);
                    sink.button(controller, n == 6 ? RIGHT : DOWN, value > 0);
                } else if (type == 2 && n < 5) { // sticks: axes 0/1 and 3/4
                    // Scales to about -1..1; -32768 lands just below -1.
                    sticks[n] = value / 32767f;
                    // n / 3 picks the stick and n / 3 * 3 its first axis: axis 4 reports stick 1
                    // with x from slot 3 and y from slot 4.
                    sink.stick(controller, n / 3, sticks[n / 3 * 3], sticks[n / 3 * 3 + 1]);
                }
            }
        } catch (IOException unplugged) {}
        // Reached after end of stream or a read error, so no button stays held for an unplugged
        // pad.
        sink.releaseAll(controller);
        if (verbose) System.out.println("[pads] " + device + " is gone");
    }
}
