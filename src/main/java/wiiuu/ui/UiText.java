/*
 * Shortens text to a pixel width by dropping characters from the end until the rest plus an
 * ellipsis fits.
 */
package wiiuu.ui;

import java.awt.FontMetrics;

public final class UiText {
    private UiText() {}

    /** The text, cut with "…" to fit maxWidth. */
    public static String ellipsize(String text, FontMetrics fm, float maxWidth) {
        if (fm.stringWidth(text) <= maxWidth) return text;
        int n = text.length();
        while (n > 0 && fm.stringWidth(text.substring(0, n) + "\u2026") > maxWidth) n--;
        return text.substring(0, n) + "\u2026";
    }
}
