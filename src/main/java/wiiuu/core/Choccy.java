/*
 * Starts a libretro core in a child Java process and runs the game through it, relaying pictures,
 * notices and replies back to the app. Locating the runner's Java comes first; `setHome` must be
 * called before `getJava`, and it lets `java` search HOME/java when this Java is older than 22.
 * `play` launches `ChoccyRunner` with the current class path and sends its stderr to the log. The
 * returned `Session` owns the process. It writes one-line commands to the runner's stdin, and a
 * daemon reader thread decodes tagged binary messages from its stdout. Startup and notice lines
 * pass through `Relay`s, so lines that arrive before a listener is attached are not lost.
 */
package wiiuu.core;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import wiiuu.input.PadButton;

/** Plays a game: a libretro core in a child Java process, the runner (ChoccyRunner). */
public final class Choccy {
    private Choccy() {}

    /** Receives each frame; millis is the clock time the runner made it. */
    public interface FrameSink {
        void frame(int[] argb, int width, int height, long millis);
    }

    private static volatile Path home;

    public static void setHome(Path h) { home = h; }

    /**
     * True when `java` finds either this Java (22 or newer) or one under HOME/java, so the answer
     * can change after `getJava` finishes.
     */
    public static boolean available() { return java() != null; }

    /** The Java for the runner: this one when it is 22+, else HOME/java/<jdk-folder>/bin/java, or null. */
    static Path java() {
        String exe = Cores.OS.startsWith("windows") ? "java.exe" : "java";
        // A Java of 22 or newer can run the runner itself, so no search is needed.
        if (Runtime.version().feature() >= 22) return Path.of(System.getProperty("java.home"), "bin", exe);
        if (home == null) return null;
        // The depth of 3 counts from HOME/java, so it reaches HOME/java/<folder>/bin/java and
        // nothing deeper.
        try (Stream<Path> found = Files.find(home.resolve("java"), 3, (p, a) -> p.endsWith(Path.of("bin", exe)) && !a.isDirectory())) {
            return found.findFirst().orElse(null);
        } catch (IOException e) {
            return null; // no HOME/java
        }
    }

    public static String unavailable() {
        return "Choccy Milk needs Java 22 or newer to run cores";
    }

    public static boolean canGetJava() { return Downloads.canGetJava(); }

    /**
     * `home` must already be set, because the download goes under HOME/java.
     */
    public static void getJava(Runnable done) { Downloads.getJava(home.resolve("java"), done); }

    /** Consoles without an analog stick: there the stick also works the d-pad. */
    public static boolean stickIsDpad(String systemId) { return !systemId.equals("n64"); }

    /**
     * Fails before starting anything when no suitable Java exists. The save and log folders are
     * created first, because the runner writes the battery file and the JVM writes the crash file
     * there.
     */
    public static Session play(Path core, Path rom, Path saveDir, Path systemDir, Map<String, String> options,
            FrameSink sink, Path log) throws IOException {
        Path java = java();
        if (java == null) throw new IOException(unavailable());
        Files.createDirectories(log.toAbsolutePath().getParent());
        Files.createDirectories(saveDir);
        // Only the last extension is dropped, so "Zelda.v1.sfc" in saveDir becomes
        // saveDir/"Zelda.v1". From that come "Zelda.v1.srm" and the state files "Zelda.v1.state0"
        // to "Zelda.v1.state9".
        Path saves = saveDir.resolve(rom.getFileName().toString().replaceFirst("\\.[^.]*$", ""));
        // The runner's arguments are fixed by position: core, ROM, battery file, system folder.
        // The core options follow as key=value, in the order `ChoccyRunner.run` reads them.
        List<String> command = new ArrayList<>(List.of(java.toString(), "--enable-native-access=ALL-UNNAMED",
                "-XX:ErrorFile=" + log.resolveSibling("choccy-crash-%p.log"), "-cp",
                System.getProperty("java.class.path"), "wiiuu.core.ChoccyRunner", core.toString(), rom.toString(),
                saves + ".srm", systemDir.toString()));
        // Each option becomes one key=value argument. The runner splits each one at its first '='.
        options.forEach((key, value) -> command.add(key + "=" + value));
        // Stderr goes to the log file. Stdout is kept as the binary protocol pipe, which `Session`
        // reads.
        Process process = new ProcessBuilder(command).redirectError(log.toFile()).start();
        return new Session(process, sink, saves + ".state");
    }

    /** Hands lines to a listener; lines sent before it is set wait for it. */
    private static final class Relay {
        /**
         * Null until `set` is called. Until then every line is kept in `held`.
         */
        private Consumer<String> to;
        private final List<String> held = new ArrayList<>();

        /**
         * Held lines are replayed in arrival order and under the lock, so a `send` running at the
         * same time can't slip in ahead of them.
         */
        synchronized void set(Consumer<String> listener) {
            to = listener;
            held.forEach(listener);
            held.clear();
        }

        /**
         * Called on the reader thread. Once a listener is set, it runs on that thread while the
         * lock is held.
         */
        synchronized void send(String line) {
            if (to == null) held.add(line);
            else to.accept(line);
        }
    }

    /** A running game. The protocol with the runner is described in ChoccyRunner. */
    public static final class Session {
        /** libretro's joypad id of each PadButton (HOME has none). */
        private static final int[] IDS = {4, 5, 6, 7, 8, 0, 9, 1, 10, 11, 12, 13, 3, 2};
        private final Process process;
        private final PrintStream commands;
        private final Relay startup = new Relay(), notice = new Relay();
        /**
         * Filled by the reader from 'R' messages and drained by `state`, which waits on it.
         */
        private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        private final String states;
        private final Thread reader;
        /**
         * The last d-pad state sent by `stickAsDpad` for each of the 8 ports, in the order UP,
         * DOWN, LEFT, RIGHT.
         */
        private final boolean[][] dpad = new boolean[8][4];
        private volatile Consumer<byte[]> memory;
        private volatile String ending;
        /**
         * The current state slot, 0 to 9, changed only by `state`.
         */
        private int slot;

        Session(Process process, FrameSink sink, String states) {
            this.process = process;
            this.states = states;
            // A PrintStream ignores a runner that has ended: onExit tells the app.
            commands = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
            // The daemon reader runs until the runner's stdout ends or an unknown tag arrives. It
            // never blocks the app from exiting.
            reader = new Thread(() -> read(sink), "choccy-reader");
            reader.setDaemon(true);
            reader.start();
        }

        private void read(FrameSink sink) {
            // The 64 KiB buffer lets each frame, which can be large, be read without many small
            // reads from the pipe.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(process.getInputStream(), 1 << 16))) {
                // Each message is a one-byte tag followed by its body. End of stream, when the
                // runner exits, ends the loop quietly.
                for (int tag; (tag = in.read()) >= 0; ) {
                    switch (tag) {
                        case 'F' -> {
                            int w = in.readInt(), h = in.readInt();
                            long millis = in.readLong();
                            // The runner writes pixels with `DataOutputStream`, which is
                            // big-endian. The default big-endian `ByteBuffer` decodes them back
                            // into the same ARGB ints. For example, 320×240 is 307,200 bytes.
                            byte[] bytes = new byte[w * h * 4];
                            in.readFully(bytes);
                            int[] argb = new int[w * h];
                            ByteBuffer.wrap(bytes).asIntBuffer().get(argb);
                            sink.frame(argb, w, h, millis);
                        }
                        case 'M' -> {
                            // 'M' arrives only after `watchMemory` has set `memory` and sent "m",
                            // so the consumer is set by the time one comes.
                            byte[] ram = new byte[in.readInt()];
                            in.readFully(ram);
                            memory.accept(ram);
                        }
                        case 'S' -> startup.send(in.readUTF());
                        case 'N' -> notice.send(in.readUTF());
                        case 'R' -> replies.add(in.readUTF());
                        // Kept for `ending`. A later 'E' replaces an earlier one.
                        case 'E' -> ending = in.readUTF();
                        // Once the stream has gone out of step, it can't be parsed further, so
                        // reading stops and the error is logged.
                        default -> throw new IOException("unknown message " + tag + " from the runner");
                    }
                }
            } catch (IOException e) {
                System.err.println("[choccy] " + e);
            }
        }

        public Process process() { return process; }

        public void onStartup(Consumer<String> listener) { startup.set(listener); }

        public void onNotice(Consumer<String> listener) { notice.set(listener); }

        /** After this, each frame's SYSTEM_RAM is handed to each (for ChoccyCheevos). */
        public void watchMemory(Consumer<byte[]> each) {
            memory = each;
            commands.println("m");
        }

        /**
         * Returns null when the runner exited without sending 'E'.
         */
        public String ending() {
            // The last word may still be in the pipe when the process has just ended.
            if (!process.isAlive()) try { reader.join(2000); } catch (InterruptedException ignored) {}
            return ending;
        }

        public void quit() { commands.println("q"); }

        public void button(int port, PadButton button, boolean press) {
            // The runner indexes joypads at port*16 + libretro id. For example, port 1 with id 8
            // sends "i 24 1" on press. Masking the port keeps it within the 8 ports the runner has
            // room for.
            if (button != PadButton.HOME) commands.println("i " + ((port & 7) * 16 + IDS[button.ordinal()]) + " " + (press ? 1 : 0));
        }

        public void stick(int port, int stick, float x, float y) {
            // The runner's analog layout is 128 + port*4 + stick*2 + axis. For example, port 0
            // stick 1 uses 130 for x and 131 for y.
            int at = 128 + (port & 7) * 4 + (stick & 1) * 2;
            commands.println("i " + at + " " + axis(x) + "\ni " + (at + 1) + " " + axis(y));
        }

        /** The stick past 0.5 presses UP, DOWN, LEFT, RIGHT; only changes are sent. */
        public void stickAsDpad(int port, float x, float y) {
            // Only the first four `PadButton` constants are used here, read as UP, DOWN, LEFT,
            // RIGHT. A negative y is up.
            boolean[] now = {y < -0.5f, y > 0.5f, x < -0.5f, x > 0.5f}, was = dpad[port & 7];
            // The assignment inside the call updates the stored state as each change is sent, so a
            // stick held still sends nothing.
            for (int i = 0; i < 4; i++) if (now[i] != was[i]) button(port, PadButton.values()[i], was[i] = now[i]);
        }

        /** fx, fy: fractions of the whole picture. */
        public void pointer(double fx, double fy, boolean down) {
            // Fractions 0 to 1 map to -1 to 1, which `axis` then scales. For example, fx 0.75
            // gives 0.5 and then 16384. The runner reads 160 as x, 161 as y and 162 as pressed, on
            // port 0 only.
            commands.println("i 160 " + axis(fx * 2 - 1) + "\ni 161 " + axis(fy * 2 - 1) + "\ni 162 " + (down ? 1 : 0));
        }

        /**
         * Clamps to [-1, 1] and scales to ±32767, the range the runner returns as a short. For
         * example, 2.0 gives 32767.
         */
        private static int axis(double v) { return (int) Math.round(Math.max(-1, Math.min(1, v)) * 0x7FFF); }

        /** "save", "load", "slotdown", "slotup": slots 0–9 wrap around; the notice to show. */
        public String state(String action) {
            switch (action) {
                case "slotdown", "slotup" -> {
                    // `floorMod` wraps in both directions. `slotdown` from 0 gives 9, and `slotup`
                    // from 9 gives 0.
                    slot = Math.floorMod(slot + (action.equals("slotup") ? 1 : -1), 10);
                    return "State slot " + slot;
                }
                case "save", "load" -> {
                    // The file name is the state base plus the slot digit, such as "Game.state3".
                    Path file = Path.of(states + slot);
                    // Checked here so an empty slot gets a notice without a round trip to the
                    // runner.
                    if (action.equals("load") && !Files.isRegularFile(file)) return "State slot " + slot + " is empty";
                    // Clearing drops a late reply left over from an earlier request that timed
                    // out, so it isn't taken as this one's answer.
                    replies.clear();
                    // Sends "s 3 /path/Game.state3" or "l ...". The runner splits with a limit of
                    // 3, so a path with spaces stays whole.
                    commands.println(action.charAt(0) + " " + slot + " " + file);
                    try {
                        // This blocks the calling thread for up to 5 seconds while the runner
                        // finishes its current frame and serializes.
                        return replies.poll(5, TimeUnit.SECONDS); // null: no answer, no notice
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
                default -> { return null; }
            }
        }
    }
}
