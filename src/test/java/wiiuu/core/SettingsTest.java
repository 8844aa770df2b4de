/*
 * Covers settings that round-trip through Config. Key bindings are loaded, edited, validated,
 * saved and read back as a game would see them; DS online fields are validated; and N64 picture
 * choices are written to config and read back through the core options, the description text and
 * the look pair.
 */
package wiiuu.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wiiuu.input.ChoccyKeys;

class SettingsTest {
    @Test void keysSavedAreTheOnesAGameGets(@TempDir Path home) {
        Config config = new Config(home);
        // With nothing saved, Escape still maps to the default "quit" action.
        assertEquals("quit", ChoccyKeys.action(config, KeyEvent.VK_ESCAPE));
        var keys = ChoccyKeys.load(config);
        keys.put("a", KeyEvent.VK_J);
        // VK_UNDEFINED leaves b unbound, and validate accepts that.
        keys.put("b", KeyEvent.VK_UNDEFINED);
        ChoccyKeys.validate(keys);
        ChoccyKeys.save(config, keys);
        Config reloaded = new Config(home);
        assertEquals("a", ChoccyKeys.action(reloaded, KeyEvent.VK_J));
        assertNull(ChoccyKeys.action(reloaded, KeyEvent.VK_X));
        // An unbound action does not make VK_UNDEFINED itself trigger anything.
        assertNull(ChoccyKeys.action(reloaded, KeyEvent.VK_UNDEFINED));
        // Loading after a save keeps every action and the defaults' order.
        assertEquals(List.copyOf(ChoccyKeys.defaults().keySet()), List.copyOf(ChoccyKeys.load(reloaded).keySet()));
    }

    @Test void validateRefusesClashesAndF1() {
        var keys = ChoccyKeys.defaults();
        keys.put("a", KeyEvent.VK_LEFT);
        // The error message names the action already holding the key, here "left".
        assertTrue(assertThrows(IllegalArgumentException.class, () -> ChoccyKeys.validate(keys)).getMessage().contains("left"));
        keys.put("a", KeyEvent.VK_F1);
        // F1 is refused even when no other action uses it.
        assertThrows(IllegalArgumentException.class, () -> ChoccyKeys.validate(keys));
    }

    @Test void dsOnlineChecks(@TempDir Path home) {
        // Blank input counts as valid; otherwise there must be exactly four numeric parts, each
        // from 0 to 255.
        for (String ok : new String[] {"", " ", "0.0.0.0", "255.10.1.99"}) assertTrue(DsOnline.validDns(ok), ok);
        for (String bad : new String[] {"999.1.1.1", "1.2.3", "1.2.3.4.5", "a.b.c.d", "1.2.3.256"}) assertFalse(DsOnline.validDns(bad), bad);
        assertTrue(DsOnline.validName("Ab_9-x"));
        // Empty, 11 characters, a space and a non-ASCII letter all fail; "Ab_9-x" passes.
        for (String bad : new String[] {"", "elevenchars", "a b", "é"}) assertFalse(DsOnline.validName(bad), bad);
        // With no name set, the default is "Player".
        assertEquals("Player", DsOnline.username(new Config(home)));
    }

    @Test void pictureSettingsAsAppAndSettingsWriteThem(@TempDir Path home) {
        Config config = new Config(home);
        Cores cores = new Cores(config);
        // Index 2 of Systems.ALL is used as the N64 system, matching the "n64" keys below.
        GameSystem n64 = Systems.ALL.get(2);
        assertEquals("off", ChoccyPicture.upscale(config, "n64"));
        assertEquals("sharp", cores.choccyLook(n64, null)[0]);
        // N64 offers four upscale choices and NES two.
        assertEquals(4, ChoccyPicture.upscalers("n64").size());
        assertEquals(2, ChoccyPicture.upscalers("nes").size());
        config.set("choccy.n64.upscale", "4x");
        config.set("choccy.n64.widescreen", "true");
        config.set("choccy.n64.blend", "true");
        // "4x" upscaling becomes the core option value 1280x960.
        assertEquals("1280x960", cores.choccyOptions("n64").get("mupen64plus-43screensize"));
        assertEquals("4\u00d7 resolution \u00b7 widescreen \u00b7 blended frames", ChoccyPicture.describe(config, "n64"));
        // choccyLook gives a pair: the filter ("sharp" or "smooth") and the blend mode ("blend" or
        // empty).
        assertEquals(List.of("smooth", "blend"), List.of(cores.choccyLook(n64, null)));
        config.set("choccy.n64.upscale", "off");
        config.set("choccy.n64.blend", "false");
        assertEquals(List.of("sharp", ""), List.of(cores.choccyLook(n64, null)));
    }
}
