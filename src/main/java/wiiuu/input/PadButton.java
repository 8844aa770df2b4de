/*
 * Names the pad buttons that pads report to a PadSink, with a lookup that returns null instead of
 * throwing.
 */
package wiiuu.input;

import java.util.Locale;

/** The buttons of a game pad. */
public enum PadButton {
    UP, DOWN, LEFT, RIGHT, A, B, X, Y, L, R, ZL, ZR, PLUS, MINUS, HOME;

    /** The button named s, in any case, or null. */
    public static PadButton parse(String s) {
        // Locale.ROOT keeps upper-casing the same under every default locale.
        try { return valueOf(s.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return null; }
    }
}
