/*
 * Maps each console id to its libretro cores in preference order, finds the first one on disk, and
 * downloads the first-choice core when none is found. choccyCoreFor is the launch path: it returns
 * the core's file, or throws Downloading so the caller can show the message and, when queued, wait
 * for onReady to start the game. choccyOptions and choccyLook turn the picture, DS online and N64
 * settings from Config into core options and a screen look. After a crash, dynarecCrashed tells
 * whether the N64 should switch to the interpreter.
 */
package wiiuu.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/** Which libretro core plays each console, where it is, and the options it gets. */
public final class Cores {

    /** Each console's cores, in preference order. */
    public static final Map<String, List<String>> TABLE = Map.of(
            "nes", List.of("nestopia"),
            "snes", List.of("snes9x", "bsnes_mercury_balanced"),
            "n64", List.of("mupen64plus_next"),
            "gb", List.of("gambatte"),
            "gbc", List.of("gambatte"),
            "gba", List.of("mgba"),
            "nds", List.of("melondsds", "desmume"));

    static final String OS = System.getProperty("os.name").toLowerCase(Locale.ROOT);
    /**
     * The file ending comes from os.name: "nestopia" becomes nestopia_libretro.so on Linux and
     * nestopia_libretro.dll on Windows. Any OS that is neither Windows nor macOS gets ".so".
     */
    static final String SUFFIX = OS.startsWith("windows") ? ".dll" : OS.startsWith("mac") ? ".dylib" : ".so";

    /** Thrown while a core is being fetched; queued tells whether onReady will be called. */
    public static final class Downloading extends Exception {
        private final boolean queued;

        public Downloading(String message, boolean queued) {
            super(message);
            this.queued = queued;
        }

        public boolean queued() { return queued; }
    }

    private final Config config;

    public Cores(Config config) { this.config = config; }

    public static boolean has(GameSystem system) { return TABLE.containsKey(system.id()); }

    static String file(String core) { return core + "_libretro" + SUFFIX; }

    /** The core's file in HOME/cores, else in the system's libretro folders, or null. */
    Path find(String core) {
        // HOME/cores is searched first, so a downloaded core wins over one installed by the
        // system's packages.
        for (Path dir : List.of(config.home().resolve("cores"), Path.of("/usr/lib", Downloads.ARCH + "-linux-gnu", "libretro"),
                Path.of("/usr/lib/libretro"))) {
            Path p = dir.resolve(file(core));
            if (Files.isRegularFile(p)) return p;
        }
        return null;
    }

    /** The core that would run for the console, or null. */
    public Path installed(GameSystem system) {
        // Cores are tried in TABLE order and the search stops at the first one found. For "snes",
        // snes9x is used when both it and bsnes_mercury_balanced are present. A console not in
        // TABLE gives null.
        for (String name : TABLE.getOrDefault(system.id(), List.of())) {
            Path p = find(name);
            if (p != null) return p;
        }
        return null;
    }

    /** Downloads the console's first core; done gets why it failed, or null. */
    public void download(GameSystem system, Consumer<String> done) {
        // The console must be in TABLE, because TABLE.get gives null otherwise; the Cores panel
        // checks has() first. done runs on the download thread with failed()'s reason, and that
        // call also clears the reason.
        String file = file(TABLE.get(system.id()).get(0));
        Downloads.core(config, file, () -> done.accept(Downloads.failed(file)));
    }

    public Path choccyCoreFor(GameSystem system, Runnable onReady) throws Downloading {
        List<String> names = TABLE.getOrDefault(system.id(), List.of());
        Path p = installed(system);
        if (p != null) return p;
        if (names.isEmpty()) return null;
        String file = file(names.get(0));
        // failed() removes the recorded reason, so one failed download is reported once and the
        // next launch tries again.
        String failed = Downloads.failed(file);
        if (failed != null) throw new Downloading("Couldn't download the " + names.get(0) + " core: " + failed, false);
        // Downloading is thrown even while the download is just starting. The path is only
        // returned on a later call, after onReady runs and installed() finds the file.
        boolean queued = Downloads.core(config, file, onReady);
        throw new Downloading("Fetching the " + names.get(0) + " core for " + system.name() + "\u2026 the game starts by itself", queued);
    }

    public Path systemDir() {
        String dir = config.get("choccy.systemDir", "");
        if (!dir.isBlank()) return Path.of(dir);
        Path p = config.home().resolve("system");
        // Errors creating the folder are ignored, and the path is returned anyway.
        try { Files.createDirectories(p); } catch (IOException ignored) {}
        return p;
    }

    /** The console's core options from the picture, DS online and N64 settings. */
    public Map<String, String> choccyOptions(String systemId) {
        Map<String, String> o = new LinkedHashMap<>();
        String up = ChoccyPicture.upscale(config, systemId);
        // Any upscale value other than "2x" or "4x" gives scale 1, and then no resolution option
        // is set.
        int scale = up.equals("2x") ? 2 : up.equals("4x") ? 4 : 1;
        if (systemId.equals("n64")) {
            // For example, 2x gives "640x480" and 4x gives "1280x960".
            if (scale > 1) o.put("mupen64plus-43screensize", 320 * scale + "x" + 240 * scale);
            if (ChoccyPicture.widescreen(config, systemId)) o.put("mupen64plus-aspect", "16:9 adjusted");
            if (choccyN64Interpreter()) o.put("mupen64plus-cpucore", "cached_interpreter");
        }
        if (systemId.equals("nds")) {
            // For example, 4x gives "1024x768", four times the 256x192 DS screen.
            if (scale > 1) o.put("desmume_internal_resolution", 256 * scale + "x" + 192 * scale);
            // desmume's default pointer type "mouse" ignores the POINTER device the stylus uses.
            o.put("desmume_pointer_type", "touch");
            o.put("melonds_network_mode", DsOnline.enabled(config) ? "indirect" : "disabled");
            if (!DsOnline.dns(config).isBlank()) o.put("melonds_firmware_wfc_dns", DsOnline.dns(config));
            o.put("melonds_firmware_username", "guess_username");
            // Not a core option: the runner answers GET_USERNAME with it.
            o.put("username", DsOnline.username(config));
            // The MAC option is added only when uniqueMac is on; otherwise the option is left
            // unset.
            if (config.getBool("choccy.nds.online.uniqueMac", false)) o.put("melonds_mac_address_mode", "from-username");
        }
        return o;
    }

    /** {screen filter, "blend" or ""} for GameScreen.look. */
    public String[] choccyLook(GameSystem system, Path core) {
        // Upscale "off" gives the sharp (nearest-neighbour) filter; any other upscale value gives
        // the smooth one.
        return new String[] {ChoccyPicture.upscale(config, system.id()).equals("off") ? "sharp" : "smooth",
                ChoccyPicture.blend(config, system.id()) ? "blend" : ""};
    }

    public boolean choccyN64Interpreter() { return config.getBool("choccy.n64.dynarecFailed", false); }

    /** A fatal signal, a Windows access violation, or a log that tells of a dynarec fault. */
    public static boolean dynarecCrashed(Path log, int exit) {
        // Any of these exit codes counts as a crash without reading the log. Otherwise the log
        // must mention "dynarec" together with "fault" or "crash", in any letter case.
        if (exit == 139 || exit == 134 || exit == 135 || exit == 132 || exit == 0xC0000005) return true;
        try {
            String text = Files.readString(log).toLowerCase(Locale.ROOT);
            return text.contains("dynarec") && (text.contains("fault") || text.contains("crash"));
        } catch (IOException | RuntimeException e) {
            // A missing or unreadable log counts as no dynarec crash.
            return false;
        }
    }

    public static String dynarecAdvice() {
        return "The N64 game crashed in the fast CPU mode: trying again in the slower, safer one (remembered)";
    }
}
