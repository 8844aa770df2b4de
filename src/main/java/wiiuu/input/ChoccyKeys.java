/*
 * Keeps the keyboard binding for each emulator action as an AWT key code. defaults builds the map
 * from two parallel tables, load lays the configured values over it, save writes a map back,
 * validate rejects F1 and shared keys before saving, and action looks a key code up in the freshly
 * loaded bindings.
 */
package wiiuu.input;

import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wiiuu.core.Config;

/** The keyboard bindings: setting choccy.key.&lt;action&gt; holds the AWT key code. */
public final class ChoccyKeys {
    private ChoccyKeys() {}

    /**
     * ACTIONS and DEFAULTS pair up by index, so "a" defaults to VK_X and "quit" to VK_ESCAPE; both
     * must keep the same length and order.
     */
    private static final List<String> ACTIONS = List.of("up", "down", "left", "right", "a", "b", "x", "y",
            "l", "r", "zl", "zr", "plus", "minus", "save", "load", "slotdown", "slotup", "quit", "fullscreen");
    private static final int[] DEFAULTS = {KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT,
            KeyEvent.VK_X, KeyEvent.VK_Z, KeyEvent.VK_S, KeyEvent.VK_A, KeyEvent.VK_Q, KeyEvent.VK_W,
            KeyEvent.VK_1, KeyEvent.VK_3, KeyEvent.VK_ENTER, KeyEvent.VK_SHIFT,
            KeyEvent.VK_F2, KeyEvent.VK_F4, KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_ESCAPE, KeyEvent.VK_F11};

    public static Map<String, Integer> defaults() {
        // A LinkedHashMap keeps the ACTIONS order, which fixes the order save writes in and which
        // action validate names first in a clash.
        Map<String, Integer> keys = new LinkedHashMap<>();
        for (int i = 0; i < ACTIONS.size(); i++) keys.put(ACTIONS.get(i), DEFAULTS[i]);
        return keys;
    }

    public static Map<String, Integer> load(Config config) {
        Map<String, Integer> keys = defaults();
        for (String action : ACTIONS) {
            String code = config.get("choccy.key." + action, null);
            if (code != null) {
                // A value that is not a whole number, such as "F2", is skipped and the default
                // stays; surrounding spaces are trimmed first.
                try { keys.put(action, Integer.parseInt(code.trim())); }
                catch (NumberFormatException ignored) {}
            }
        }
        return keys;
    }

    /** Writes the bindings and saves the config. */
    public static void save(Config config, Map<String, Integer> keys) {
        // Every entry in the given map is written, including keys that are not in ACTIONS.
        keys.forEach((action, code) -> config.set("choccy.key." + action, Integer.toString(code)));
        config.save();
    }

    /** Refuses F1 and a key bound to two actions; unbound (VK_UNDEFINED) is fine. */
    public static void validate(Map<String, Integer> keys) {
        Map<Integer, String> seen = new LinkedHashMap<>();
        keys.forEach((action, code) -> {
            // Unbound actions are skipped, so any number of them may share VK_UNDEFINED.
            if (code == KeyEvent.VK_UNDEFINED) return;
            if (code == KeyEvent.VK_F1) throw new IllegalArgumentException("F1 opens Settings: bind " + action + " to another key");
            // put returns the action that already held this code, so the second action to use a
            // key raises the error naming both.
            String other = seen.put(code, action);
            if (other != null) throw new IllegalArgumentException(KeyEvent.getKeyText(code) + " is bound to both " + other + " and " + action);
        });
    }

    /** The action bound to the key, or null. */
    public static String action(Config config, int code) {
        if (code == KeyEvent.VK_UNDEFINED) return null;
        // The config is reloaded on every call; if two actions share a code, the first in ACTIONS
        // order wins.
        for (var e : load(config).entrySet()) if (e.getValue() == code) return e.getKey();
        return null;
    }
}
