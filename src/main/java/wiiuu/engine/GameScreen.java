/*
 * Holds the running game's latest frame in a BufferedImage, along with a start line and timed
 * notices, and paints them at whatever size the caller gives. Every method is synchronized because
 * frames and notices arrive from other threads while paint runs. starting() shows the start line
 * until the first frame, and clear() empties it all.
 */
package wiiuu.engine;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.List;

/** Shows the running game's frames and notices. Frames and notices come from other threads. */
public final class GameScreen {
    private record Notice(String title, String sub, boolean gold, long until) {}

    private final List<Notice> notices = new ArrayList<>();
    private BufferedImage picture;
    private int[] previous;
    private String startLine;
    private long firstFrameAt;
    /**
     * Set by look(): smooth selects bilinear scaling in paint, and blend turns on frame averaging.
     */
    private boolean smooth, blend;

    public synchronized void look(String filter, boolean blend) {
        smooth = filter.equals("smooth");
        this.blend = blend;
    }

    /** Keeps the newest picture, blended 50/50 with the previous frame when blend is on. */
    public synchronized void frame(int[] argb, int width, int height, long millis) {
        // A size change makes a new image and forgets the previous frame, so blending never mixes
        // two sizes.
        if (picture == null || picture.getWidth() != width || picture.getHeight() != height) {
            picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            previous = null;
        }
        // Marks the first frame since starting() or clear(), which starts the 5 s hint timer.
        if (firstFrameAt == 0) firstFrameAt = System.currentTimeMillis();
        int[] shown = ((DataBufferInt) picture.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < shown.length; i++)
            shown[i] = blend && previous != null ? (argb[i] >> 1 & 0x7F7F7F) + (previous[i] >> 1 & 0x7F7F7F) : argb[i];
        // The caller's array itself is kept, not a copy, and is blended with the next frame.
        previous = argb;
    }

    /** A start line, until this game's first frame (a late frame of the last game is dropped). */
    public synchronized void starting(String msg) {
        startLine = msg;
        picture = null;
        firstFrameAt = 0;
    }

    public synchronized void announce(String title, String sub, boolean gold, int ms) {
        notices.add(new Notice(title, sub, gold, System.currentTimeMillis() + ms));
    }

    public synchronized void clear() {
        picture = null;
        previous = null;
        startLine = null;
        firstFrameAt = 0;
        notices.clear();
    }

    public synchronized boolean showing() { return startLine != null || picture != null; }

    /** The hint line shows for the first 5 s after the first frame. */
    public synchronized boolean hintShowing() {
        return picture != null && System.currentTimeMillis() - firstFrameAt < 5000;
    }

    /** Where the picture is drawn: aspect-fit and centred; empty when there is no frame. */
    public synchronized Rectangle pictureBounds(int w, int h) {
        if (picture == null) return new Rectangle();
        // The smaller scale is used so that the whole frame fits. A 256x224 frame in 1024x768
        // scales by about 3.43 to 878x768, placed at x 73, y 0.
        double scale = Math.min(w / (double) picture.getWidth(), h / (double) picture.getHeight());
        int pw = (int) Math.round(picture.getWidth() * scale), ph = (int) Math.round(picture.getHeight() * scale);
        return new Rectangle((w - pw) / 2, (h - ph) / 2, pw, ph);
    }

    public synchronized void paint(Graphics2D g, int w, int h, String hint, Font font) {
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, w, h);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (picture != null) {
            Rectangle b = pictureBounds(w, h);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, smooth
                    ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(picture, b.x, b.y, b.width, b.height, null);
        } else if (startLine != null) {
            g.setColor(Color.LIGHT_GRAY);
            g.drawString(startLine, (w - fm.stringWidth(startLine)) / 2, h / 2);
        }
        int line = fm.getHeight(), pad = line / 2;
        // The hint bar spans the bottom, one text line plus pad above and below, with the hint
        // centred on it.
        if (hintShowing()) {
            g.setColor(new Color(0, 0, 0, 170));
            g.fillRect(0, h - line - pad * 2, w, line + pad * 2);
            g.setColor(Color.WHITE);
            g.drawString(hint, (w - fm.stringWidth(hint)) / 2, h - pad - fm.getDescent());
        }
        long now = System.currentTimeMillis();
        // Expired notices are dropped only here, when painting.
        notices.removeIf(n -> n.until < now);
        int y = pad;
        // Notices stack down from the top left in the order they were announced. Each box is one
        // or two lines tall, and the next box starts pad below it.
        for (Notice n : notices) {
            int rows = n.sub == null ? 1 : 2;
            g.setColor(n.gold ? new Color(0x40, 0x28, 0, 220) : new Color(0, 0, 0, 190));
            // The box is as wide as the wider of the title and subtitle, plus pad on each side.
            g.fillRoundRect(pad, y, Math.max(fm.stringWidth(n.title), n.sub == null ? 0 : fm.stringWidth(n.sub)) + pad * 2,
                    rows * line + pad, pad, pad);
            g.setColor(n.gold ? new Color(0xE8B030) : Color.WHITE);
            g.drawString(n.title, pad * 2, y + pad / 2 + fm.getAscent());
            g.setColor(Color.LIGHT_GRAY);
            if (n.sub != null) g.drawString(n.sub, pad * 2, y + pad / 2 + line + fm.getAscent());
            y += rows * line + pad * 2;
        }
    }
}
