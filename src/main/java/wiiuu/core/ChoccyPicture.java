/*
 * Reads and describes the picture settings for each console, keyed by console id in `Config`. Each
 * setting has its own getter with a default, "off" or false. `upscalers` supplies the choices, and
 * `describe` turns the current choice into a label. `n64OpenGlAvailable` checks for a system
 * OpenGL library.
 */
package wiiuu.core;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Per-console picture settings: choccy.&lt;id&gt;.upscale, .widescreen and .blend. */
public final class ChoccyPicture {
    private ChoccyPicture() {}

    /**
     * The stored value is one of the first elements of the `upscalers` entries for this id.
     */
    public static String upscale(Config config, String id) { return config.get("choccy." + id + ".upscale", "off"); }

    public static boolean widescreen(Config config, String id) { return config.getBool("choccy." + id + ".widescreen", false); }

    public static boolean blend(Config config, String id) { return config.getBool("choccy." + id + ".blend", false); }

    /** {stored value, label}, "off" first; the 3-D consoles' cores can also render larger. */
    public static List<String[]> upscalers(String id) {
        List<String[]> list = new ArrayList<>(List.of(new String[] {"off", "Sharp pixels"}, new String[] {"smooth", "Smooth"}));
        if (id.equals("n64") || id.equals("nds")) {
            list.add(new String[] {"2x", "2\u00d7 resolution"});
            list.add(new String[] {"4x", "4\u00d7 resolution"});
        }
        return list;
    }

    public static String describe(Config config, String id) {
        String now = upscale(config, id), label = now;
        // A stored value with no matching entry, such as "2x" saved for a console that lists only
        // "off" and "smooth", is shown as the raw value.
        for (String[] u : upscalers(id)) if (u[0].equals(now)) label = u[1];
        return label + (widescreen(config, id) ? " \u00b7 widescreen" : "") + (blend(config, id) ? " \u00b7 blended frames" : "");
    }

    public static boolean n64OpenGlAvailable(String id) {
        if (!id.equals("n64")) return false;
        // On Windows, the system folder comes from SystemRoot, or C:\Windows when it is unset.
        if (Cores.OS.startsWith("windows"))
            return Files.exists(Path.of(System.getenv().getOrDefault("SystemRoot", "C:\\Windows"), "System32", "opengl32.dll"));
        // On other systems, the answer is true only when libGL.so.1 exists in one of these four
        // folders.
        for (String dir : new String[] {"/usr/lib/x86_64-linux-gnu", "/usr/lib/aarch64-linux-gnu", "/usr/lib64", "/usr/lib"})
            if (Files.exists(Path.of(dir, "libGL.so.1"))) return true;
        return false;
    }
}
