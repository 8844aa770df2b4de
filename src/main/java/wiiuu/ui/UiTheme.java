/*
 * Holds the colours and font Ui applies to Swing widgets; light is the one built-in set, using
 * MilkTheme's sans-serif at 13.
 */
package wiiuu.ui;

import java.awt.Color;
import java.awt.Font;

/** Colours and font for plain Swing widgets. */
public record UiTheme(Color background, Color text, Color accent, Color accentText, Font font) {
    public static UiTheme light() {
        return new UiTheme(new Color(0xFBF6F0), new Color(0x3B2418), new Color(0x7A4A2E), Color.WHITE,
                MilkTheme.font(Font.PLAIN, 13));
    }
}
