/*
 * Runs one libretro core inside the child process through Java's foreign function API. `run` links
 * the core, registers this class's static methods as callbacks and loads the ROM and battery save.
 * It then loops: apply queued stdin commands, call `retro_run` and play the audio gathered during
 * it. After that it sends RAM if asked and sleeps to the core's frame rate. The callbacks are
 * `environment`, `video`, `sample`, `samples`, `poll` and `input`. They run inside the core's
 * calls and share the static fields with the loop: `input` is what `input` returns,
 * `sound`/`soundLength` collect audio, and `format` decodes pixels. All output to the parent goes
 * through `out`.
 */
package wiiuu.core;

import static java.lang.foreign.ValueLayout.*;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.foreign.*;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * The child process that runs a libretro core (Java 22+, java.lang.foreign). Arguments: core, game,
 * battery save (.srm) in the save folder, system folder, then the core options as key=value.
 * <p>
 * To the parent (stdout, binary, DataOutputStream): 'F' width, height, millis, then width*height
 * ARGB ints; 'S' startup line, 'N' notice, 'R' reply to a save or load, 'E' why it ended (UTF);
 * 'M' length and the SYSTEM_RAM bytes after each frame once asked. From the parent (stdin, lines):
 * "i index value" input (see input), "s N file" save state N, "l N file" load it, "m" send memory,
 * "q" save and quit (so does the end of stdin).
 */
public final class ChoccyRunner {
    private ChoccyRunner() {}

    static final Linker LINKER = Linker.nativeLinker();
    static final Arena ARENA = Arena.global();
    static final FunctionDescriptor VOID = FunctionDescriptor.ofVoid(), ONE_POINTER = FunctionDescriptor.ofVoid(ADDRESS),
            SIZED = FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS, JAVA_LONG);
    /**
     * Filled by the stdin thread, which adds "q" when stdin ends, and drained only by the frame
     * loop.
     */
    static final ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<>();
    /**
     * Core option values from the arguments, defaults filled in by `environment`, and the system
     * and save folders under keys that begin with a space.
     */
    static final Map<String, String> options = new HashMap<>();
    static final Map<String, MemorySegment> strings = new HashMap<>();
    /** The core's functions, looked up once: retro_run is called every frame. */
    static final Map<String, MethodHandle> handles = new HashMap<>();
    /** Joypads at port * 16 + id, analog sticks at 128 + port * 4 + stick * 2 + axis, the pointer at 160. */
    static final int[] input = new int[163];
    static SymbolLookup core;
    static DataOutputStream out;
    static SourceDataLine audio;
    /**
     * 64 KiB is 16384 stereo 16-bit frames. Audio past that within one `retro_run` is dropped.
     */
    static byte[] sound = new byte[1 << 16];
    /**
     * `format` is the pixel format the core chose through `environment`. 0, the default, is
     * decoded as 5-5-5, 1 as 32-bit and 2 as 5-6-5.
     */
    static int soundLength, format;
    /**
     * `wantsGl` turns a load failure into the "needs OpenGL" message. `watching` is set by "m" and
     * never cleared.
     */
    static boolean wantsGl, watching;

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Throwable e) {
            // The trace goes to stderr, which is the log, and the 'E' line gives the parent its
            // reason.
            e.printStackTrace();
            send('E', e.toString());
            System.exit(1);
        }
    }

    static void run(String[] args) throws Throwable {
        // This must come before anything else writes. On POSIX it also moves fd 1, so later native
        // prints go to the log.
        out = new DataOutputStream(new BufferedOutputStream(protocolStream(), 1 << 16));
        // Arguments from index 4 on are key=value. The value keeps any later '='.
        for (int i = 4; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            options.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        Path rom = Path.of(args[1]), srm = Path.of(args[2]);
        options.put(" system", args[3]);
        options.put(" save", srm.getParent().toString());
        // The library stays loaded for the life of the process because it is tied to the global
        // arena.
        core = SymbolLookup.libraryLookup(Path.of(args[0]), ARENA);

        set("environment", "environment", JAVA_BOOLEAN, JAVA_INT, ADDRESS);
        set("video_refresh", "video", null, ADDRESS, JAVA_INT, JAVA_INT, JAVA_LONG);
        set("audio_sample", "sample", null, JAVA_SHORT, JAVA_SHORT);
        set("audio_sample_batch", "samples", JAVA_LONG, ADDRESS, JAVA_LONG);
        set("input_poll", "poll", null);
        set("input_state", "input", JAVA_SHORT, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT);
        // The callbacks are all set before `retro_init`, so the core can use `environment` from
        // its first call.
        call("retro_init", VOID);

        // A zeroed struct that the core fills in. The code reads two strings at offsets 0 and 8
        // and a flag at offset 24.
        MemorySegment info = ARENA.allocate(32);
        call("retro_get_system_info", ONE_POINTER, info);
        String library = text(info.get(ADDRESS, 0));
        send('S', "Starting " + rom.getFileName() + " on " + library + " " + text(info.get(ADDRESS, 8)) + "\u2026");
        // The game struct holds the path at 0, the data at 8 and the size at 16. The data fields
        // stay zero unless the flag at offset 24 of `info` is false, in which case the whole ROM
        // is read into memory.
        MemorySegment game = ARENA.allocate(32);
        game.set(ADDRESS, 0, ARENA.allocateFrom(rom.toString()));
        if (!info.get(JAVA_BOOLEAN, 24)) {
            byte[] bytes = Files.readAllBytes(rom);
            game.set(ADDRESS, 8, ARENA.allocateFrom(JAVA_BYTE, bytes));
            game.set(JAVA_LONG, 16, bytes.length);
        }
        // `wantsGl` was set by `environment` during loading if the core asked for OpenGL, so the
        // message says why loading failed.
        if (!(boolean) call("retro_load_game", FunctionDescriptor.of(JAVA_BOOLEAN, ADDRESS), game)) {
            send('E', wantsGl ? library + " needs OpenGL" : library + " couldn't load " + rom.getFileName());
            System.exit(1);
        }
        // Some cores (nestopia) connect no pad until asked.
        for (int port = 0; port < 2; port++)
            call("retro_set_controller_port_device", FunctionDescriptor.ofVoid(JAVA_INT, JAVA_INT), port, 1);
        // The code reads the frame rate at offset 24 and the sample rate at offset 32.
        MemorySegment av = ARENA.allocate(40);
        call("retro_get_system_av_info", ONE_POINTER, av);
        double fps = av.get(JAVA_DOUBLE, 24), rate = av.get(JAVA_DOUBLE, 32);
        try {
            // Signed 16-bit stereo, little-endian, so 4 bytes per frame, matching how `sample` and
            // `samples` fill `sound`.
            AudioFormat sixteenBit = new AudioFormat((float) rate, 16, 2, true, false);
            audio = AudioSystem.getSourceDataLine(sixteenBit);
            audio.open(sixteenBit);
            audio.start();
        } catch (Exception | LinkageError e) {
            audio = null; // no sound on this machine: play silently
        }
        // Battery memory, id 0. A core without any gives a zero-size `NULL` segment, so the copy
        // below does nothing and "q" writes no file.
        MemorySegment battery = memory(0);
        byte[] saved = Files.exists(srm) ? Files.readAllBytes(srm) : new byte[0];
        // Copies only as much as both sides hold, so a save file shorter or longer than the core's
        // memory is cut or zero-padded.
        MemorySegment.copy(MemorySegment.ofArray(saved), 0, battery, 0, Math.min(battery.byteSize(), saved.length));

        // Blocking reads run on their own thread, so the frame loop never waits for input.
        Thread stdin = new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) commands.add(in.nextLine());
            commands.add("q");
        }, "commands");
        stdin.setDaemon(true);
        stdin.start();

        // For example, 60 fps gives a period of 16,666,666 ns. A rate of 0 or less falls back to
        // 60.
        long period = (long) (1e9 / (fps > 0 ? fps : 60)), next = System.nanoTime();
        while (true) {
            // Commands up to the release of a button pressed in this batch: a short tap still
            // shows in one frame.
            boolean[] touched = new boolean[input.length];
            // `peek` before `poll` leaves a command in the queue when the loop breaks, so it is
            // applied next frame.
            for (String line; (line = commands.peek()) != null; commands.poll()) {
                String[] c = line.split(" ", 3);
                if (c[0].equals("i")) {
                    int i = Integer.parseInt(c[1]), value = Integer.parseInt(c[2]);
                    // For example, the batch "i 4 1", "i 4 0" applies the press, stops at the
                    // release and runs one frame with the button down. Sticks and the pointer, at
                    // 128 and above, always take the latest value.
                    if (i < 128 && value == 0 && touched[i]) break;
                    input[i] = value;
                    touched[i] = true;
                } else if (c[0].equals("m")) watching = true;
                else if (c[0].equals("q")) {
                    // The battery is written before the core is unloaded, while its memory is
                    // still valid.
                    if (battery.byteSize() > 0) Files.write(srm, battery.toArray(JAVA_BYTE));
                    out.flush();
                    call("retro_unload_game", VOID);
                    call("retro_deinit", VOID);
                    System.exit(0);
                } else send('R', state(c[0].equals("s"), c[1], Path.of(c[2])));
            }
            call("retro_run", VOID);
            // Only what the line can take now is written, so playback never blocks the loop. `&
            // ~3` keeps whole 4-byte frames, and the rest of this frame's audio is dropped.
            if (audio != null) audio.write(sound, 0, Math.min(soundLength, audio.available()) & ~3);
            soundLength = 0;
            if (watching) {
                // The bytes of memory id 2 are read again every frame, and an 'M' is sent.
                byte[] ram = memory(2).toArray(JAVA_BYTE);
                out.writeByte('M');
                out.writeInt(ram.length);
                out.write(ram);
            }
            out.flush();
            // Advancing from the planned time, not from now, keeps the average rate steady even
            // when a frame runs late.
            next += period;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
            else if (wait < -100_000_000) next = System.nanoTime(); // far behind: don't race to catch up
        }
    }

    /** Saves or loads a state slot; the notice to show. */
    static String state(boolean save, String slot, Path file) {
        try {
            if (save) {
                long size = (long) call("retro_serialize_size", FunctionDescriptor.of(JAVA_LONG));
                // An automatic arena lets the garbage collector free the buffer once the state is
                // written.
                MemorySegment data = Arena.ofAuto().allocate(size);
                if ((boolean) call("retro_serialize", SIZED, data, size)) {
                    Files.write(file, data.toArray(JAVA_BYTE));
                    return "Saved state " + slot;
                }
            } else {
                byte[] bytes = Files.readAllBytes(file);
                // The result is cast because `call` returns Object.
                if ((boolean) call("retro_unserialize", SIZED, Arena.ofAuto().allocateFrom(JAVA_BYTE, bytes), (long) bytes.length))
                    return "Loaded state " + slot;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Any failure, thrown or reported by the core as false, gives this notice.
        return "Couldn't " + (save ? "save" : "load") + " state " + slot;
    }

    /** The protocol's stream. Native code that prints to stdout would spoil it, so on POSIX stdout
     *  is moved aside (dup) and fd 1 becomes stderr, the log. */
    static OutputStream protocolStream() throws Throwable {
        // Windows has no fd swap here, so stdout is used directly.
        if (System.getProperty("os.name").startsWith("Windows")) return System.out;
        SymbolLookup libc = LINKER.defaultLookup();
        // `dup(1)` keeps the original stdout pipe open under a new descriptor. Then `dup2(2, 1)`
        // points fd 1 at stderr, which the parent sends to the log.
        int fd = (int) LINKER.downcallHandle(libc.find("dup").get(), FunctionDescriptor.of(JAVA_INT, JAVA_INT)).invoke(1);
        LINKER.downcallHandle(libc.find("dup2").get(), FunctionDescriptor.of(JAVA_INT, JAVA_INT, JAVA_INT)).invoke(2, 1);
        return new FileOutputStream("/dev/fd/" + fd);
    }

    static Object call(String name, FunctionDescriptor d, Object... args) throws Throwable {
        // The handle is cached under the name alone, so every call to the same function must pass
        // the same descriptor. A missing symbol throws.
        return handles.computeIfAbsent(name, n -> LINKER.downcallHandle(core.find(n).get(), d)).invokeWithArguments(args);
    }

    /** Hands the core a callback: retro_set_NAME(this class's method). */
    static void set(String name, String method, MemoryLayout result, MemoryLayout... args) throws Throwable {
        FunctionDescriptor d = result == null ? FunctionDescriptor.ofVoid(args) : FunctionDescriptor.of(result, args);
        // The upcall stub lives in the global arena, so the core may call it for the whole run.
        // The descriptor's method type must match the static method exactly. For example, "input"
        // is (short; int, int, int, int).
        call("retro_set_" + name, ONE_POINTER,
                LINKER.upcallStub(MethodHandles.lookup().findStatic(ChoccyRunner.class, method, d.toMethodType()), d, ARENA));
    }

    static MemorySegment memory(int id) throws Throwable {
        MemorySegment data = (MemorySegment) call("retro_get_memory_data", FunctionDescriptor.of(ADDRESS, JAVA_INT), id);
        long size = (long) call("retro_get_memory_size", FunctionDescriptor.of(JAVA_LONG, JAVA_INT), id);
        // A null pointer becomes a zero-size segment. `memory(0)` and `memory(2)` rely on this
        // when the core has no such memory.
        return data.address() == 0 ? MemorySegment.NULL : data.reinterpret(size);
    }

    /**
     * Unsized native pointers are widened so `getString` can scan to the terminating zero. A null
     * pointer gives "".
     */
    static String text(MemorySegment s) { return s.address() == 0 ? "" : s.reinterpret(Long.MAX_VALUE).getString(0); }

    /**
     * Shares the class lock with `video`'s frame write, so tagged messages never interleave in
     * `out`.
     */
    static synchronized void send(char tag, String line) {
        try {
            out.writeByte(tag);
            out.writeUTF(line);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // When the pipe is gone, the line still reaches the log through stderr.
            System.err.println(line); // no parent to tell
        }
    }

    /** A C string that lives as long as the process (the core may keep the pointer). */
    static MemorySegment cString(String s) { return strings.computeIfAbsent(s, ARENA::allocateFrom); }

    static boolean environment(int cmd, MemorySegment data) {
        try {
            // Widened to 16 bytes so offsets 0 and 8 can be read. Case 16 widens further on its
            // own.
            MemorySegment d = data.reinterpret(16);
            cmd &= 0xFFFF; // without the experimental flag
            switch (cmd) {
                // Answered with true.
                case 3 -> d.set(JAVA_BOOLEAN, 0, true);
                // The string pointer at offset 0 is sent to the parent as a notice.
                case 6 -> send('N', text(d.get(ADDRESS, 0)));
                case 9, 31, 38 -> {
                    // The system and save folders come from the space-prefixed keys stored by
                    // `run`. The user name comes only from a "username" core option.
                    String value = options.get(cmd == 9 ? " system" : cmd == 31 ? " save" : "username");
                    if (value == null) return false;
                    d.set(ADDRESS, 0, cString(value));
                }
                case 10 -> {
                    int f = d.get(JAVA_INT, 0);
                    // Only pixel formats 0 to 2 are accepted, the ones `video` can decode.
                    // Refusing leaves the previous format.
                    if (f < 0 || f > 2) return false;
                    format = f;
                }
                // Recorded for the load error message and refused.
                case 14 -> { wantsGl = true; return false; }
                case 15 -> {
                    // The key at offset 0 is looked up and the value written at offset 8. An
                    // unknown key is refused, so the core keeps its own default.
                    String value = options.get(text(d.get(ADDRESS, 0)));
                    if (value == null) return false;
                    d.set(ADDRESS, 8, cString(value));
                }
                case 16 -> {
                    // Each option's default is the first of "Description; first|second|...".
                    for (MemorySegment v = data.reinterpret(Long.MAX_VALUE); v.get(ADDRESS, 0).address() != 0; v = v.asSlice(16)) {
                        String choices = text(v.get(ADDRESS, 8));
                        // `putIfAbsent` keeps values passed on the command line. For example,
                        // "Renderer; fast|accurate" defaults to "fast".
                        options.putIfAbsent(text(v.get(ADDRESS, 0)), choices.substring(choices.indexOf("; ") + 2).split("\\|")[0]);
                    }
                }
                // Always answered with false.
                case 17 -> d.set(JAVA_BOOLEAN, 0, false);
                // Returning false tells the core the command is not handled here.
                default -> { return false; }
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    static void video(MemorySegment data, int width, int height, long pitch) {
        // No frame is sent, so the parent keeps showing the last one.
        if (data.address() == 0) return; // the same picture as before
        // `pitch` is bytes per row and may exceed width times pixel size, so rows are addressed by
        // `y * pitch`.
        MemorySegment px = data.reinterpret(pitch * height);
        ByteBuffer frame = ByteBuffer.allocate(width * height * 4);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int p = format == 1 ? px.get(JAVA_INT_UNALIGNED, y * pitch + 4L * x)
                        : px.get(JAVA_SHORT_UNALIGNED, y * pitch + 2L * x) & 0xFFFF;
                frame.putInt(0xFF000000 | switch (format) {
                    case 1 -> p;
                    // In 5-6-5, green has 6 bits and is scaled by 255/63. For example, 0xFFFF
                    // becomes white, 0xFFFFFFFF.
                    case 2 -> five(p >> 11) << 16 | (p >> 5 & 63) * 255 / 63 << 8 | five(p);
                    default -> five(p >> 10) << 16 | five(p >> 5) << 8 | five(p);
                });
            }
        try {
            // Writes under the class lock, the same one `send` uses.
            synchronized (ChoccyRunner.class) {
                out.writeByte('F');
                out.writeInt(width);
                out.writeInt(height);
                out.writeLong(System.currentTimeMillis());
                out.write(frame.array());
            }
        } catch (IOException e) {
            // A broken pipe queues "q", so the next loop saves the battery and exits.
            commands.add("q"); // the parent is gone
        }
    }

    /**
     * Scales 5 bits to 8. For example, 31 gives 255 and 16 gives 131.
     */
    static int five(int p) { return (p & 31) * 255 / 31; }

    static void sample(short left, short right) {
        // Drops the sample once `sound` is full, until the loop empties it after `retro_run`.
        if (soundLength + 4 > sound.length) return;
        ByteBuffer.wrap(sound).order(ByteOrder.LITTLE_ENDIAN).putShort(soundLength, left).putShort(soundLength + 2, right);
        soundLength += 4;
    }

    static long samples(MemorySegment data, long frames) {
        // Each frame is 4 bytes. Only what fits is copied, yet all frames are reported as taken.
        int n = (int) Math.min(frames * 4, sound.length - soundLength);
        MemorySegment.copy(data.reinterpret(frames * 4), JAVA_BYTE, 0, sound, soundLength, n);
        soundLength += n;
        return frames;
    }

    /**
     * Has nothing to do: the loop updates `input` before each `retro_run`.
     */
    static void poll() {}

    static short input(int port, int device, int index, int id) {
        // Ports above 7 have no slots in `input`.
        if (port > 7) return 0;
        return (short) switch (device & 0xFF) {
            // Matches the parent's joypad layout, port*16 + id. Device 1 is also what `run`
            // connects on ports 0 and 1.
            case 1 -> id < 16 ? input[port * 16 + id] : 0;
            // Two sticks with two axes each, stored at 128 + port*4 + index*2 + id.
            case 5 -> index < 2 && id < 2 ? input[128 + port * 4 + index * 2 + id] : 0;
            // The pointer exists only on port 0, at 160 to 162. That is why `input` has 163
            // entries.
            case 6 -> port == 0 && id < 3 ? input[160 + id] : 0;
            default -> 0;
        };
    }
}
