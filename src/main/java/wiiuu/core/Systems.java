/*
 * Lists every console once, with its folder id, names, colour and lower-case extensions. Library
 * scans the consoles and the Cores panel shows them in this order.
 */
package wiiuu.core;

import java.awt.Color;
import java.util.List;

/** Every console the app knows, in the order the browser lists them. */
public final class Systems {
    private Systems() {}

    /**
     * Extensions must be lower case, because matches() lowers the file's extension before
     * comparing.
     */
    public static final List<GameSystem> ALL = List.of(
            new GameSystem("nes", "Nintendo Entertainment System", "NES", new Color(0xC8102E), List.of("nes")),
            new GameSystem("snes", "Super Nintendo", "SNES", new Color(0x6A5ACD), List.of("sfc", "smc")),
            new GameSystem("n64", "Nintendo 64", "N64", new Color(0x2E8B57), List.of("n64", "z64", "v64")),
            new GameSystem("gb", "Game Boy", "GB", new Color(0x8B9A46), List.of("gb")),
            new GameSystem("gbc", "Game Boy Color", "GBC", new Color(0x9B30FF), List.of("gbc")),
            new GameSystem("gba", "Game Boy Advance", "GBA", new Color(0x4B0082), List.of("gba")),
            new GameSystem("nds", "Nintendo DS", "DS", new Color(0x708090), List.of("nds")));
}
