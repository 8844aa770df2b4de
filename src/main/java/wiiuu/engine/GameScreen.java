package wiiuu.engine;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/** Shows the running game's frames and notices. */
public final class GameScreen {
    public void look(String filter, boolean blend) {}
    public void frame(int[] argb, int width, int height, long millis) {}
    public void starting(String msg) {}
    public void announce(String title, String sub, boolean gold, int ms) {}
    public void clear() {}
    public boolean showing() { return false; }
    public boolean hintShowing() { return false; }
    public Rectangle pictureBounds(int w, int h) { return new Rectangle(); }
    public void paint(Graphics2D g, int w, int h, String hint, Font font) {}
}
