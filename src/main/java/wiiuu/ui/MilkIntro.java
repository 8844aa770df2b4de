/*
 * Times a start animation from construction. cover maps the elapsed time to how much of the window
 * the chocolate covers, paint draws a wavy fill to that height and fades in a glass, the title and
 * the tagline once it is more than 0.6 covered, and done tells the caller when to stop painting.
 */
package wiiuu.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/** The start animation: chocolate milk rises over the window, shows the name, and drains away. */
public final class MilkIntro {
    /**
     * Milliseconds from start: rising until 600, full until 2300, falling until 3000.
     */
    private static final long RISE = 600, HOLD = 2300, END = 3000;
    private final MilkTheme look;
    private final String title, tagline;
    private final long start = System.currentTimeMillis();

    public MilkIntro(MilkTheme look, String title, String tagline) {
        this.look = look;
        this.title = title;
        this.tagline = tagline;
    }

    /** How much of the window it covers, 0..1: rises, holds, falls. */
    public float cover(long now) {
        long t = now - start;
        // Smoothstep easing: at 300 ms t is 0.5 and the cover is 0.5, with slow start and end.
        if (t < RISE) return ease(t / (float) RISE);
        if (t < HOLD) return 1f;
        // At 2650 ms the fall is half done, so ease(0.5) gives 0.5; from 3000 ms on it is 0.
        return t >= END ? 0f : ease(1 - (t - HOLD) / (float) (END - HOLD));
    }

    private static float ease(float t) { return t * t * (3 - 2 * t); }

    public boolean done(long now) { return now - start >= END; }

    public void paint(Graphics2D g, int w, int h, long now) {
        float c = cover(now);
        if (c <= 0) return;
        // While the level moves, the surface is lifted 24 px and waves by 14 px so its crest stays
        // on screen; when full, top is 0 and the surface is flat.
        float top = h * (1 - c) - (c < 1 ? 24 : 0), amp = c < 1 ? 14 : 0;
        GeneralPath p = new GeneralPath();
        p.moveTo(0, h);
        // Stepping 8 px past the right edge makes the last point reach at least w.
        for (int x = 0; x <= w + 8; x += 8) p.lineTo(x, top + (float) Math.sin(x / 90.0 + now / 200.0) * amp);
        p.lineTo(w, h);
        p.closePath();
        g.setColor(look.choc);
        g.fill(p);
        if (c < 0.6f) return;
        // u scales against a 1100 by 680 window with a floor of 0.6; a fades from 0 at cover 0.6
        // to 1 at full cover.
        float u = Math.max(0.6f, Math.min(w / 1100f, h / 680f)), a = (c - 0.6f) / 0.4f;
        MilkTheme.glass(g, w / 2f - 45 * u, h / 2f - 170 * u, 90 * u, 126 * u, 0.8f * a, 1, 1, 0.6f,
                now / 900.0, look.milk, look.milk, new Color(0x8A5232), new Color(0xB07650));
        g.setFont(MilkTheme.font(Font.BOLD, 54 * u));
        g.setColor(MilkTheme.alpha(look.milk, a));
        var fm = g.getFontMetrics();
        // Centred horizontally by measuring the string in the current font.
        g.drawString(title, (w - fm.stringWidth(title)) / 2f, h / 2f + 30 * u);
        g.setFont(MilkTheme.font(Font.PLAIN, 20 * u));
        fm = g.getFontMetrics();
        g.setColor(MilkTheme.alpha(look.chocLight.brighter(), a));
        g.drawString(tagline, (w - fm.stringWidth(tagline)) / 2f, h / 2f + 66 * u);
    }
}
