package wiiuu.core;

/** The child process that runs a libretro core (Java 22+, java.lang.foreign). */
public final class ChoccyRunner {
    public static void main(String[] args) {}
}
