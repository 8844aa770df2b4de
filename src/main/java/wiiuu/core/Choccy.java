package wiiuu.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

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

    public static boolean available() { return Runtime.version().feature() >= 22; }

    public static String unavailable() {
        return "Choccy Milk needs Java 22 or newer to run cores";
    }

    public static boolean canGetJava() { return Downloads.canGetJava(); }

    public static void getJava(Runnable done) { Downloads.getJava(home.resolve("java"), done); }

    /** Consoles without an analog stick: there the stick also works the d-pad. */
    public static boolean stickIsDpad(String systemId) { return !systemId.equals("n64"); }

    public static Session play(Path core, Path rom, Path saveDir, Path systemDir, Map<String, String> options,
            FrameSink sink, Path log) throws IOException {
        throw new IOException("not yet");
    }

    /** A running game. */
    public static final class Session {
        public Process process() { return null; }
        public void onStartup(Consumer<String> listener) {}
        public void onNotice(Consumer<String> listener) {}
        /** After this, each frame's SYSTEM_RAM is handed to each (for ChoccyCheevos). */
        public void watchMemory(Consumer<byte[]> each) {}
        public String ending() { return null; }
        public void quit() {}
        public void button(int port, PadButton button, boolean press) {}
        public void stick(int port, int stick, float x, float y) {}
        public void stickAsDpad(int port, float x, float y) {}
        public void pointer(double fx, double fy, boolean down) {}
        public String state(String action) { return null; }
    }
}
