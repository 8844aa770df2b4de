/*
 * Runs gsettings to read the desktop colour scheme and reports dark only when the reply contains
 * the word dark; a missing command, an error, an interrupt or a slow reply all count as light.
 */
package wiiuu.engine;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Whether the desktop asks for a dark look. */
public final class SystemTheme {
    private SystemTheme() {}

    public static boolean isDark() {
        try {
            Process p = new ProcessBuilder("gsettings", "get", "org.gnome.desktop.interface", "color-scheme")
                    .redirectErrorStream(true).start();
            // A reply that takes longer than two seconds is given up: the process is destroyed and
            // the look stays light.
            if (!p.waitFor(2, TimeUnit.SECONDS)) { p.destroy(); return false; }
            return new String(p.getInputStream().readAllBytes()).contains("dark");
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }
}
