/*
 * Defines two fixed palettes, Milk and Cocoa, and pick chooses one from the setting and the
 * system's dark flag. Instance methods paint the page background, the selection highlight and box
 * shadows in the palette's colours, while static helpers draw the milk glass and build fonts,
 * translucent and mixed colours and the app icons shared with the intro.
 */
package wiiuu.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** The app's two looks, Milk (light) and Cocoa (dark), and the glass it draws. */
public final class MilkTheme {
    /**
     * The eleven colour values follow the constructor's order, from bgTop to chocLight.
     */
    public static final MilkTheme MILK = new MilkTheme("Milk", false, 0xFFF8F0, 0xF1E0CF, 0x3B2418, 0x8C6E5A,
            0xFFFFFF, 0xFFFDF9, 0xE8D5C4, 0x9A5B34, 0xFFF7EE, 0x6B3E26, 0xA8704A);
    public static final MilkTheme COCOA = new MilkTheme("Cocoa", true, 0x3A2418, 0x1E120C, 0xF6E9DC, 0xB89A84,
            0x2A180F, 0x2C1B12, 0x4D3224, 0xE0A878, 0xF6E9DC, 0x5A341F, 0x8A5A3C);

    public final String name;
    public final boolean dark;
    public final Color bgTop, bgBottom, text, dim, pickText, panel, panelEdge, accent, milk, choc, chocLight;

    /**
     * Colours are taken by position, so fewer than eleven values throws
     * ArrayIndexOutOfBoundsException.
     */
    private MilkTheme(String name, boolean dark, int... c) {
        this.name = name;
        this.dark = dark;
        Color[] k = new Color[c.length];
        for (int i = 0; i < c.length; i++) k[i] = new Color(c[i]);
        bgTop = k[0]; bgBottom = k[1]; text = k[2]; dim = k[3]; pickText = k[4]; panel = k[5];
        panelEdge = k[6]; accent = k[7]; milk = k[8]; choc = k[9]; chocLight = k[10];
    }

    /** "milk", "cocoa", or "auto": Cocoa when the system is dark. */
    public static MilkTheme pick(String choice, boolean systemDark) {
        // Any other string, including "auto", follows systemDark; a null choice throws
        // NullPointerException.
        return switch (choice) {
            case "milk" -> MILK;
            case "cocoa" -> COCOA;
            default -> systemDark ? COCOA : MILK;
        };
    }

    /** A chocolate band across the top, dripping slowly, with the look's gradient below. */
    public void paintPage(Graphics2D g, int w, int h, float band, float unit, long now) {
        // The gradient starts at the band's edge, so everything above it is bgTop until the band
        // covers it.
        g.setPaint(new GradientPaint(0, band, bgTop, 0, h, bgBottom));
        g.fillRect(0, 0, w, h);
        GeneralPath p = new GeneralPath();
        p.moveTo(0, 0);
        p.lineTo(w, 0);
        // The wavy lower edge runs right to left, past -8 units so the left edge is covered, and
        // closePath returns to the top-left corner; it swings by five units and drifts with now /
        // 1500.
        for (float x = w; x >= -8 * unit; x -= 8 * unit)
            p.lineTo(x, band + (float) Math.sin(x / (70 * unit) + now / 1500.0) * 5 * unit);
        p.closePath();
        g.setPaint(new GradientPaint(0, 0, new Color(0x7A4A2E), 0, band, new Color(0x4A2A18)));
        g.fill(p);
    }

    /** The selection's rounded highlight, stronger when focused. */
    public void pick(Graphics2D g, float x, float y, float w, float h, float unit, boolean focused) {
        var r = new RoundRectangle2D.Float(x, y, w, h, 16 * unit, 16 * unit);
        // An unfocused selection uses the accent at 18% opacity.
        g.setColor(focused ? accent : alpha(accent, 0.18f));
        g.fill(r);
    }

    /** A soft shadow under a rounded box. */
    public void shadow(Graphics2D g, float x, float y, float w, float h, float radius, float unit) {
        // Six stacked layers, each larger by 1.5 units and shifted down three units, build up
        // darkest where all overlap; each layer's alpha is 14 on the dark look and 7 on the light
        // one.
        for (int i = 6; i >= 1; i--) {
            float s = i * 1.5f * unit;
            g.setColor(new Color(0, 0, 0, dark ? 14 : 7));
            g.fill(new RoundRectangle2D.Float(x - s, y - s + 3 * unit, w + 2 * s, h + 2 * s, radius + s, radius + s));
        }
    }

    /** A glass filled to fill (0..1), its surface waving by wave at phase; straw and foam when 1. */
    public static void glass(Graphics2D g, float x, float y, float w, float h, float fill, float straw, float foam,
            float wave, double phase, Color glass, Color shine, Color milk, Color milkLight) {
        // Clip and stroke are saved because the body clip and stroke widths change below and are
        // restored at the end.
        var old = g.getClip();
        var oldStroke = g.getStroke();
        // s is the stroke unit, never below 1: a 90 px wide glass gives s about 3.2 and an inset
        // of 8.1 px each side at the bottom.
        float s = Math.max(1f, w / 28f), inset = w * 0.09f;
        GeneralPath body = new GeneralPath();
        body.moveTo(x, y);
        body.lineTo(x + w, y);
        body.lineTo(x + w - inset, y + h - s * 3);
        body.quadTo(x + w - inset, y + h, x + w - inset - s * 3, y + h);
        body.lineTo(x + inset + s * 3, y + h);
        body.quadTo(x + inset, y + h, x + inset, y + h - s * 3);
        body.closePath();
        // The straw is drawn before the translucent glass fill, so its lower part shows through
        // the glass and its top pokes out above the rim.
        if (straw >= 1) {
            g.setStroke(new BasicStroke(s * 2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(0xE05A5A));
            g.draw(new Line2D.Float(x + w * 0.45f, y + h * 0.8f, x + w * 0.78f, y - h * 0.22f));
        }
        g.setColor(alpha(glass, 0.35f));
        g.fill(body);
        // Clipping to the body keeps the milk surface and foam inside the glass.
        g.clip(body);
        // fill 0.8 on a 126 px glass puts the surface 25.2 px below the rim.
        float top = y + h * (1 - fill);
        GeneralPath level = new GeneralPath();
        level.moveTo(x, y + h);
        for (float dx = 0; dx <= w; dx += s)
            level.lineTo(x + dx, top + (float) Math.sin(dx / w * Math.PI * 2 + phase * Math.PI * 2) * wave * s * 1.6f);
        level.lineTo(x + w, y + h);
        level.closePath();
        g.setPaint(new GradientPaint(0, top, milkLight, 0, y + h, milk));
        g.fill(level);
        // Foam ovals sit along the surface every five s units.
        if (foam >= 1) {
            g.setColor(alpha(shine, 0.85f));
            for (float dx = s * 2; dx < w; dx += s * 5)
                g.fillOval(Math.round(x + dx - s * 2), Math.round(top - s * 2), Math.round(s * 5), Math.round(s * 3.5f));
        }
        // The clip is restored before the outline so its stroke is not cut off at the body edge.
        g.setClip(old);
        g.setStroke(new BasicStroke(s * 1.2f));
        g.setColor(glass);
        g.draw(body);
        g.setColor(alpha(shine, 0.7f));
        g.setStroke(new BasicStroke(s * 1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // A short pale streak on the left side of the glass.
        g.draw(new Line2D.Float(x + inset + s * 2.5f, y + h * 0.12f, x + inset + s * 3.5f, y + h * 0.7f));
        g.setStroke(oldStroke);
    }

    /**
     * Derived from a 12 pt base so fractional sizes such as 54 * u are kept.
     */
    public static Font font(int style, float size) { return new Font(Font.SANS_SERIF, style, 12).deriveFont(size); }

    public static Color alpha(Color c, float a) {
        // a is clamped to 0..1 before scaling, so 0.18 gives alpha 46 and 1.5 gives 255.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(Math.max(0, Math.min(1, a)) * 255));
    }

    /**
     * Linear blend from a at t 0 to b at t 1; t is not clamped, and a t that pushes a component
     * outside 0..255 makes Color throw IllegalArgumentException.
     */
    public static Color mix(Color a, Color b, float t) {
        return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    /** The app icon: a glass of choccy milk with a straw. */
    public static BufferedImage icon(int size) {
        // ARGB keeps everything outside the glass transparent.
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        glass(g, size * 0.2f, size * 0.14f, size * 0.6f, size * 0.8f, 0.8f, 1, 1, 0.5f, 0.2,
                new Color(0xF6E9DC), new Color(0xFFF7EE), new Color(0x8A5232), new Color(0xB07650));
        g.dispose();
        return img;
    }

    public static List<Image> icons() {
        List<Image> list = new ArrayList<>();
        // Sizes from 16 to 256 so the window system can choose the closest icon.
        for (int size : new int[] {16, 32, 48, 64, 128, 256}) list.add(icon(size));
        return list;
    }

}
