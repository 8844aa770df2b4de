package wiiuu.core;

import java.nio.file.Path;

/** Fetches cores and a Java for the runner (the issue "Downloads"). */
final class Downloads {
    private Downloads() {}

    /** Starts (or joins) the download of a core file into HOME/cores; true when onReady will run. */
    static boolean core(Config config, String file, Runnable onReady) { return false; }

    /** The reason the last download of this file failed, once, or null. */
    static String failed(String file) { return null; }

    static boolean canGetJava() { return false; }

    /** Fetches a Java runtime into javaDir, then runs done. */
    static void getJava(Path javaDir, Runnable done) {}
}
