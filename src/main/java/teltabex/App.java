/*
 * Shows a two-column list of consoles and their games. When a game is chosen it starts it as a
 * separate session process and then paints that session's frames in the same panel until the
 * process exits. Keyboard, mouse and pad-hub callbacks go to browser navigation (sys, sel, scroll,
 * onGames) while no session runs, and to the session's buttons, sticks and pointer while one does.
 * play sets session and playing; the process's exit handler clears both on the event thread, and
 * these two fields are what most input and paint code checks. Layout recomputes every size from
 * the current panel size, so painting and click hit-testing use the same geometry. main parses
 * arguments, builds the frame, starts pad polling, a library rescan and the integration API, then
 * plays a file named on the command line, if there is one.
 */
package teltabex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Taskbar;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import wiiuu.core.Choccy;
import wiiuu.core.ChoccyCheevos;
import wiiuu.core.ChoccyPicture;
import wiiuu.core.Config;
import wiiuu.core.Cores;
import wiiuu.core.Game;
import wiiuu.core.GameSystem;
import wiiuu.core.IntegrationApi;
import wiiuu.core.Library;
import wiiuu.core.RaConnect;
import wiiuu.core.Systems;
import wiiuu.engine.GameScreen;
import wiiuu.engine.SystemTheme;
import wiiuu.input.ChoccyKeys;
import wiiuu.input.LocalPads;
import wiiuu.input.PadButton;
import wiiuu.input.PadSink;
import wiiuu.ui.MilkIntro;
import wiiuu.ui.MilkTheme;
import wiiuu.ui.UiText;

/**
 * The whole app: a browser for the game library, and a window that becomes the game while it
 * plays. Everything that can move is measured from the window size, so any window shape looks right.
 */
public final class App extends JPanel implements PadSink {

    /**
     * Used as the window title, the first menu's label, the intro title, the in-game hint text and
     * inside status messages.
     */
    public static final String NAME = "Choccy Milk";

    /** The current look (Milk or Cocoa). */
    private volatile MilkTheme look;
    /**
     * Non-null only while the start animation runs. skipIntro clears it on any key, mouse or pad
     * press, and paintComponent clears it once the animation reports it is done.
     */
    private volatile MilkIntro intro;
    /**
     * Repaints every 16 ms, about sixty times a second, but only between startIntro and the end or
     * skipping of the intro.
     */
    private final Timer animation = new Timer(16, e -> repaint());

    private final Config config;
    /** While the settings dialog is open, keyboard and pad input is ignored. */
    private volatile boolean settingsOpen;
    private final Cores cores;
    private final Library library;
    /**
     * Takes each frame the session delivers and the overlay announcements, and draws them in
     * paintComponent while a game is playing.
     */
    private final GameScreen screen = new GameScreen();
    private final RaConnect ra;
    private JFrame frame;

    /** Stylus state and the keyboard keys currently held as pad buttons in the running game. */
    private boolean stylusDown;
    /**
     * Maps a key code to the pad button it pressed. A key release can then send the matching
     * button-up, and a button bound to two keys stays down until the last of those keys is
     * released.
     */
    private final Map<Integer, PadButton> heldKeys = new HashMap<>();

    private List<GameSystem> systems = List.of();
    /**
     * sys indexes systems, sel indexes games() of that console, and scroll is the index of the
     * first visible game row. Any of them can briefly point past a shorter list, which is why
     * readers clamp sys with Math.min.
     */
    private int sys, sel, scroll;
    /**
     * True when the right-hand game list has the selection and false when the console column has
     * it. Arrow keys, the wheel and clicks only change games while this is true.
     */
    private boolean onGames;

    // --- the running game ---
    private volatile Choccy.Session session;
    /**
     * The game being played, or null in the browser. The mouse handlers, paintComponent and the
     * integration API's current() read it.
     */
    private volatile Game playing;
    /** Newer play/stop requests cancel older async launches waiting on core/runtime downloads. */
    private long launchRequest;
    private volatile String status = "";
    /**
     * The footer shows status only within 12 seconds of this timestamp, which say sets; after that
     * the key help returns.
     */
    private volatile long statusAt;
    /**
     * Whether the system was in dark mode at start-up. It resolves the "auto" theme and adds the
     * "(like the computer)" note when the look is switched.
     */
    private final boolean systemDark;

    /**
     * Builds the theme, cores, library and connection objects from one Config. The implementation
     * version, or "dev" when the package reports none, is appended to the client name.
     */
    App(Config config, boolean systemDark) {
        this.config = config;
        this.systemDark = systemDark;
        look = MilkTheme.pick(config.get("choccy.theme", "auto"), systemDark);
        this.cores = new Cores(config);
        this.library = new Library(config);
        this.ra = new RaConnect(config, "TeltaBex/"
                + (App.class.getPackage().getImplementationVersion() == null ? "dev"
                        : App.class.getPackage().getImplementationVersion()));
        // Choccy is addressed statically, so its home folder is set here before any launch can
        // run.
        Choccy.setHome(config.home());
        setBackground(look.bgBottom);
        setPreferredSize(new Dimension(1100, 680));
        // Without focus the key listener gets no events; mouse presses call requestFocusInWindow
        // for the same reason.
        setFocusable(true);
        setFocusTraversalKeysEnabled(false); // Tab reaches the key handler instead of moving focus
        addFocusListener(new FocusAdapter() {
            // If a key is held when focus leaves, its release event never reaches this panel, so
            // every held game button is let go here.
            @Override public void focusLost(FocusEvent e) { releaseKeyboard(); }
        });
        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) { key(e, true); }
            @Override public void keyReleased(KeyEvent e) { key(e, false); }
        });
        var mouse = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                // A press during the intro only skips it; it does not also click or touch.
                if (skipIntro()) return;
                // In the browser every mouse button selects or plays; in a game only the left
                // button acts as the stylus.
                if (playing == null) click(e.getX(), e.getY(), e.getClickCount());
                else if (e.getButton() == MouseEvent.BUTTON1) stylus(e.getX(), e.getY(), true);
            }

            @Override public void mouseDragged(MouseEvent e) {
                // stylusDown is set only when a press landed on the DS touch half, so drags that
                // started elsewhere do nothing.
                if (stylusDown) stylus(e.getX(), e.getY(), true);
            }

            @Override public void mouseReleased(MouseEvent e) {
                if (stylusDown) releaseStylus();
            }

            @Override public void mouseWheelMoved(MouseWheelEvent e) {
                // The wheel moves one row per notch, with move wrapping at either end, and only on
                // the game list in the browser.
                if (playing == null && onGames) move(e.getWheelRotation());
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);
        // refresh touches Swing state and the browser fields, so it is queued onto the event
        // thread whatever thread the listener runs on.
        library.addListener(snap -> SwingUtilities.invokeLater(this::refresh));
        // Repaint four times a second in the browser, and in a game while its hint shows.
        new Timer(250, e -> {
            // In a game each delivered frame already repaints, so this timer only adds repaints in
            // the browser or while the game's hint is up.
            if (playing == null || screen.hintShowing()) repaint();
        }).start();
    }

    private void refresh() {
        // Keeps the same console selected by identity across a rescan. If it has gone, indexOf
        // gives -1 and Math.max turns that into the first console.
        GameSystem was = systems.isEmpty() ? null : systems.get(Math.min(sys, systems.size() - 1));
        // Consoles with a playable core and at least one game, in Systems.ALL order.
        List<GameSystem> next = new ArrayList<>();
        for (GameSystem s : Systems.ALL) if (Cores.has(s) && !library.snapshot().of(s).isEmpty()) next.add(s);
        systems = next;
        sys = Math.max(0, was == null ? 0 : next.indexOf(was));
        // Clamps sel into the new list: with sel 12 and 5 games it becomes 4, and with no games it
        // becomes 0.
        sel = Math.min(sel, Math.max(0, games().size() - 1));
        repaint();
    }

    private List<Game> games() {
        // Reads the current library snapshot each call, so the list follows rescans without being
        // cached.
        if (systems.isEmpty()) return List.of();
        return library.snapshot().of(systems.get(Math.min(sys, systems.size() - 1)));
    }

    private void move(int d) {
        if (onGames) {
            int n = games().size();
            // floorMod wraps in both directions. With 5 games, sel 0 and d -1 gives 4; Page Down
            // (+8) from sel 2 gives floorMod(10, 5) = 0.
            if (n > 0) sel = Math.floorMod(sel + d, n);
        } else if (!systems.isEmpty()) {
            sys = Math.floorMod(sys + d, systems.size());
            // A new console starts its list at the top.
            sel = 0; scroll = 0;
        }
        repaint();
    }

    private void choose() {
        // The first press moves the selection into the game list and the second plays the selected
        // game; a console with no games does neither.
        if (!onGames) { if (!games().isEmpty()) onGames = true; }
        else if (!games().isEmpty()) play(games().get(sel));
        repaint();
    }

    /**
     * Plays {@code game} in the app's own window. Returns whether it started, or will start by
     * itself once a download has finished; false, with a line in the status bar, when it can't.
     */
    boolean play(Game game) {
        // Only one game runs at a time; a request during a running session is refused without
        // touching launchRequest.
        if (session != null) return false;
        // The number captured here lets each deferred callback below tell whether a newer play or
        // stop has come in since.
        long request = ++launchRequest;
        if (!Choccy.available()) {
            if (!Choccy.canGetJava()) { say(Choccy.unavailable()); return false; }
            // Once Java has arrived the game starts by itself, unless a newer request came in.
            say("Getting Java for " + NAME + " (about 50 MB, once)\u2026 the game starts by itself");
            // The callback runs after the download attempt, checks that this is still the latest
            // request, and either retries play or reports the failure.
            Choccy.getJava(() -> SwingUtilities.invokeLater(() -> {
                if (request != launchRequest) return;
                if (Choccy.available()) play(game);
                else say("Couldn't get Java for Choccy Milk (see the log)");
            }));
            return true;
        }
        Path core;
        try {
            // choccyCoreFor returns a path, returns null when no core exists, or throws
            // Downloading. In that last case the callback relaunches once the core is ready,
            // unless the request is stale.
            core = cores.choccyCoreFor(game.system(), () -> SwingUtilities.invokeLater(() -> {
                if (request == launchRequest) play(game); // relaunch once the core is ready
            }));
        } catch (Cores.Downloading waiting) {
            say(waiting.getMessage());
            // queued() becomes play's result, telling the caller whether the game will start later
            // by itself.
            return waiting.queued();
        }
        if (core == null) { say("No core for " + game.system().name() + " could be found or downloaded"); return false; }
        String systemId = game.system().id();

        // Scale the picture the way this console's look asks for.
        String[] choice = cores.choccyLook(game.system(), core);
        // Passes the first entry of the look choice and whether the second entry is non-empty.
        screen.look(choice[0], !choice[1].isEmpty());

        // One log per console; besides logging, it is read after an early exit to detect an N64
        // dynarec crash.
        Path plainLog = config.logDir().resolve("choccy-" + systemId + ".log");
        Choccy.Session launched;
        try {
            // Saves go under userHome/saves/<console id>. Each frame from the session is handed to
            // screen and then triggers a repaint.
            launched = Choccy.play(core, game.path(), config.userHome().resolve("saves").resolve(systemId),
                    cores.systemDir(), cores.choccyOptions(systemId), (argb, width, height, millis) -> {
                screen.frame(argb, width, height, millis);
                repaint();
            }, plainLog);
        } catch (IOException e) {
            say("Choccy Milk didn't start: " + e.getMessage());
            return false;
        }
        // Game state is set only after Choccy.play succeeded; an IOException returns above and
        // leaves the browser as it was.
        session = launched;
        launched.onStartup(msg -> { screen.starting(msg); repaint(); });
        launched.onNotice(msg -> { screen.announce(msg, null, false, 2500); repaint(); });
        playing = game;
        status = "";
        // Achievement events from the session are shown as overlay announcements: 4 or 8 seconds
        // for the set, 6 seconds for each unlock.
        ChoccyCheevos.start(ra, launched, game, new ChoccyCheevos.Events() {
            @Override public void found(RaConnect.GameSet set) {
                if (set.warning() != null) screen.announce("Achievements off: unsupported version of " + set.title(),
                        "RetroAchievements doesn't support this ROM's version (see the log for which ones work)", false, 8000);
                else screen.announce("RetroAchievements: " + set.title(),
                        set.unlocked().size() + " of " + set.achievements().size() + " achievements unlocked", false, 4000);
            }
            @Override public void unlocked(RaConnect.Achievement achievement, int earned, int total, String warning) {
                screen.announce(achievement.title(), "Achievement unlocked \u00b7 " + achievement.points()
                        + " points \u00b7 " + earned + " of " + total + (warning != null ? " (not sent: " + warning + ")" : ""),
                        true, 6000);
            }
        });
        // The start time bounds both early-exit checks below: 10 seconds for the N64 retry and 4
        // seconds for the error message.
        long started = System.currentTimeMillis();
        System.out.println("[choccy] " + game.name() + " with " + core.getFileName());
        // onExit completes off the event thread, so the reset is posted with invokeLater. Clearing
        // session and playing returns the panel to the browser and allows the next play.
        launched.process().onExit().thenAccept(p -> SwingUtilities.invokeLater(() -> {
            // Forgets held keys and the stylus so nothing from the ended game carries into the
            // next one.
            heldKeys.clear();
            stylusDown = false;
            session = null;
            playing = null;
            screen.clear();
            String ending = launched.ending() == null ? "" : launched.ending();
            // An early N64 dynarec crash: remember it, explain it, and start the game again.
            if (systemId.equals("n64") && p.exitValue() != 0
                    && System.currentTimeMillis() - started < 10_000
                    && !cores.choccyN64Interpreter()
                    && Cores.dynarecCrashed(plainLog, p.exitValue())) {
                // The dynarec failure is saved to config before play runs again, so it is already
                // recorded when the relaunch starts; session is already null, so that play is not
                // refused.
                config.set("choccy.n64.dynarecFailed", "true");
                config.save();
                say(Cores.dynarecAdvice());
                play(game);
            } else if (ending.contains("needs OpenGL"))
                say(game.system().name() + "'s core needs OpenGL, which Choccy Milk doesn't have (WII-UU plays it in RetroArch)");
            else if (p.exitValue() != 0 && System.currentTimeMillis() - started < 4000)
                say(game.name() + " stopped" + (ending.isEmpty() ? " (error " + p.exitValue() + "): see " + plainLog : ": " + ending));
            repaint();
        }));
        repaint();
        return true;
    }

    private void stop() {
        // Incremented even when no session exists, so a launch still waiting on a download is
        // cancelled.
        launchRequest++;
        var s = session;
        if (s == null) return;
        // The session is asked to quit first. A daemon thread then waits up to 3 seconds and
        // destroys the process if it is still running; the exit handler in play does the state
        // reset either way.
        s.quit();
        Thread t = new Thread(() -> {
            try { if (!s.process().waitFor(3, TimeUnit.SECONDS)) s.process().destroy(); }
            catch (InterruptedException e) { s.process().destroy(); }
        }, "choccy-stop");
        // A daemon thread does not keep the JVM alive if the app exits while it waits.
        t.setDaemon(true);
        t.start();
    }

    // --- intro ---

    void startIntro() {
        // The intro gets the look current at this moment.
        intro = new MilkIntro(look, NAME, "games, straight from the glass");
        animation.start();
    }

    private boolean skipIntro() {
        // Returns true only when an intro was actually showing, so callers consume that press
        // instead of acting on it.
        if (intro == null) return false;
        intro = null;
        animation.stop();
        repaint();
        return true;
    }

    // --- per-system picture settings ---

    /** W toggles widescreen, U cycles upscaling, per console. */
    private void picture(boolean wide) {
        if (systems.isEmpty()) return;
        // Picture settings belong to the selected console, stored under keys of the form
        // choccy.<id>.widescreen and choccy.<id>.upscale.
        String id = systems.get(Math.min(sys, systems.size() - 1)).id();
        if (wide) {
            // Writes "true" when widescreen is currently off and null when it is on.
            config.set("choccy." + id + ".widescreen",
                    ChoccyPicture.widescreen(config, id) ? null : "true");
        } else {
            var chain = ChoccyPicture.upscalers(id);
            String now = ChoccyPicture.upscale(config, id);
            int i = 0;
            // Finds the current upscaler's index, keeping the last match and falling back to 0 if
            // none matches. The next one wraps: with three entries and the current at index 2, the
            // next is index 0. "off" is stored as null.
            for (int k = 0; k < chain.size(); k++) if (chain.get(k)[0].equals(now)) i = k;
            String next = chain.get((i + 1) % chain.size())[0];
            config.set("choccy." + id + ".upscale", next.equals("off") ? null : next);
        }
        config.save();
        say(systems.get(Math.min(sys, systems.size() - 1)).shortName() + " picture: "
                + ChoccyPicture.describe(config, id) + "  \u00b7  U upscaling, W widescreen");
    }

    private void switchLook() {
        // Flips between the two fixed looks even if the config said "auto", and saves the explicit
        // choice.
        look = look.dark ? MilkTheme.MILK : MilkTheme.COCOA;
        config.set("choccy.theme", look.dark ? "cocoa" : "milk");
        config.save();
        setBackground(look.bgBottom);
        say(look.name + " look" + (look.dark == systemDark ? " (like the computer)" : "")
                + "  \u00b7  T switches");
    }

    // --- status and console input ---

    private void say(String msg) {
        // null becomes the empty string, which paintFooter treats as no message. Every status is
        // also printed to standard output.
        status = msg == null ? "" : msg;
        statusAt = System.currentTimeMillis();
        System.out.println("[choccy] " + status);
        repaint();
    }

    private void releaseStylus() {
        // Sends a pointer-up at (0, 0) so the game sees the stylus lift.
        if (session != null) session.pointer(0, 0, false);
        stylusDown = false;
    }

    private void stylus(int x, int y, boolean down) {
        var s = session;
        var g = playing;
        // The stylus only applies to games whose console id is "nds"; other consoles ignore the
        // mouse in play.
        if (s == null || g == null || !g.system().id().equals("nds")) return;
        Rectangle b = screen.pictureBounds(getWidth(), getHeight());
        // Only the lower half of the picture, the DS touch screen, takes the stylus.
        if (b.isEmpty() || !b.contains(x, y)) { releaseStylus(); return; }
        // fx and fy are fractions of the drawn picture. A 200×400 picture at (100, 50) clicked at
        // (200, 350) gives fx 0.5 and fy 0.75, which lands on the touch half.
        double fx = (x - b.x) / (double) b.width;
        double fy = (y - b.y) / (double) b.height;
        if (fy < 0.5) { releaseStylus(); return; }
        s.pointer(fx, fy, down);
        stylusDown = down;
    }

    /** Lets go of the stylus and every held key, so nothing stays pressed in the game. */
    private void releaseKeyboard() {
        releaseStylus();
        var s = session;
        // Keyboard buttons are always sent on port 0, so only port 0 is released.
        if (s != null) for (PadButton b : heldKeys.values()) s.button(0, b, false);
        heldKeys.clear();
    }

    private void settings() {
        // Guards against opening a second dialog while one is already showing.
        if (settingsOpen) return;
        settingsOpen = true;
        releaseKeyboard();
        var s = session;
        if (s != null) {
            // Let go of every button and stick on all eight ports while the dialog is open.
            for (int i = 0; i < 8; i++) {
                for (PadButton b : PadButton.values()) s.button(i, b, false);
                s.stick(i, 0, 0, 0);
                s.stick(i, 1, 0, 0);
            }
        }
        try {
            // The predicate tells the dialog whether a game is running at the moment it asks.
            if (SettingsDialog.show(frame, config, () -> session != null)) {
                // The theme is re-read and the library rescanned only when the dialog reports a
                // save.
                look = MilkTheme.pick(config.get("choccy.theme", "auto"), systemDark);
                setBackground(look.bgBottom);
                library.rescanAsync();
                say("Settings saved. DS online/core changes apply after restarting the game.");
            }
        } finally {
            // Runs even if the dialog throws, so input is never left blocked and focus returns to
            // the panel.
            settingsOpen = false;
            requestFocusInWindow();
            repaint();
        }
    }

    private void state(String action) {
        Choccy.Session s = session;
        if (s == null) return;
        // The action string goes to the session as is; a non-null result is shown for 2.5 seconds.
        String result = s.state(action);
        if (result != null) screen.announce(result, null, false, 2500);
        repaint();
    }

    // --- the menu bar ---

    private JMenuBar menuBar() {
        // Menu items call the same methods as their keys; the Game items do nothing when no
        // session runs.
        JMenuBar bar = new JMenuBar();

        JMenu app = new JMenu(NAME);
        JMenuItem settings = new JMenuItem("Settings\u2026 (F1)");
        settings.addActionListener(e -> settings());
        app.add(settings);
        JMenu game = new JMenu("Game");
        for (String action : new String[] {"save", "load", "slotdown", "slotup"}) {
            JMenuItem item = new JMenuItem(switch (action) {
                case "save" -> "Save state"; case "load" -> "Load state";
                case "slotdown" -> "Previous state slot"; default -> "Next state slot";
            });
            item.addActionListener(e -> state(action));
            game.add(item);
        }
        JMenuItem quit = new JMenuItem("Quit game");
        quit.addActionListener(e -> stop());
        game.add(quit);
        JMenuItem full = new JMenuItem("Toggle full screen");
        full.addActionListener(e -> fullScreen());
        app.add(full);
        bar.add(app);
        bar.add(game);
        return bar;
    }

    // --- keyboard ---

    private void key(KeyEvent e, boolean press) {
        // The order matters: an intro skip swallows the press first, F1 is checked before the
        // settingsOpen guard so it can still open settings, and the full-screen binding is checked
        // before the game branch so it works in both modes.
        int code = e.getKeyCode();
        if (press && skipIntro()) return;
        if (code == KeyEvent.VK_F1) { if (press) settings(); return; }
        if (settingsOpen) return; // the dialog has the keyboard
        var s = session;
        String binding = ChoccyKeys.action(config, code);
        // Full screen works in the browser and in a game alike.
        if ("fullscreen".equals(binding) && press) { fullScreen(); return; }
        if (s != null) {
            if (!press) {
                // The held key's button is released only if no other held key maps to it. With two
                // keys bound to A, releasing one leaves A down.
                PadButton b = heldKeys.remove(code);
                if (b != null && !heldKeys.containsValue(b)) s.button(0, b, false);
                return;
            }
            // Held keys are let go before stopping, so the session does not end with a button
            // pressed.
            if ("quit".equals(binding)) { releaseKeyboard(); stop(); return; }
            // Set.of rejects contains(null) with a NullPointerException, so an unbound key is
            // tested as "".
            if (Set.of("save", "load", "slotdown", "slotup").contains(binding == null ? "" : binding)) {
                state(binding);
                return;
            }
            PadButton b = PadButton.parse(binding == null ? "" : binding);
            // Remembering the key code lets the release above find the button even if the binding
            // changes meanwhile.
            if (b != null) { heldKeys.put(code, b); s.button(0, b, true); }
            return;
        }
        if (!press) return;
        // In the browser the keys are fixed codes, not the configurable bindings; only full screen
        // goes through a binding.
        switch (code) {
            case KeyEvent.VK_UP -> move(-1);
            case KeyEvent.VK_DOWN -> move(1);
            case KeyEvent.VK_RIGHT, KeyEvent.VK_TAB -> { if (!games().isEmpty()) onGames = true; repaint(); }
            case KeyEvent.VK_LEFT, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_ESCAPE -> { onGames = false; repaint(); }
            case KeyEvent.VK_ENTER, KeyEvent.VK_X, KeyEvent.VK_SPACE -> choose();
            case KeyEvent.VK_PAGE_UP -> move(-8);
            case KeyEvent.VK_PAGE_DOWN -> move(8);
            case KeyEvent.VK_O -> openFile();
            case KeyEvent.VK_T -> switchLook();
            case KeyEvent.VK_U, KeyEvent.VK_W -> picture(code == KeyEvent.VK_W);
            case KeyEvent.VK_F2 -> signIn();
            case KeyEvent.VK_F5 -> { say("Looking for games\u2026"); library.rescanAsync(); }
            default -> {}
        }
    }

    // --- the local pad hub ---

    @Override public void button(int controller, PadButton b, boolean press) {
        // Pad callbacks are read directly here; anything that changes browser state is posted to
        // the event thread below.
        if (settingsOpen) return; // the dialog has the input
        if (press && intro != null) { SwingUtilities.invokeLater(this::skipIntro); return; }
        var s = session;
        // Maps controller numbers to session ports: 1 → 0 and 2 → 1, negative -1 → 0 and -3 → 2,
        // and 0 → 0.
        int engine = controller > 0 ? controller - 1 : Math.max(0, -controller - 1);
        if (s != null) {
            // HOME never reaches the game, so it can always end a session.
            if (b == PadButton.HOME) { if (press) stop(); } // the one thing that always leaves
            else s.button(engine, b, press);
            return;
        }
        if (!press) return;
        SwingUtilities.invokeLater(() -> {
            switch (b) {
                case UP -> move(-1);
                case DOWN -> move(1);
                case RIGHT -> { if (!games().isEmpty()) onGames = true; repaint(); }
                case LEFT, B -> { onGames = false; repaint(); }
                case A, PLUS -> choose();
                default -> {}
            }
        });
    }

    /**
     * Holds each controller's last stick direction, so a held stick moves the list one step
     * instead of once per callback.
     */
    private final Map<Integer, Integer> stickHeld = new ConcurrentHashMap<>();

    @Override public void stick(int controller, int stick, float x, float y) {
        if (settingsOpen) return;
        var s = session;
        var g = playing;
        int engine = controller > 0 ? controller - 1 : Math.max(0, -controller - 1);
        if (s != null) {
            s.stick(engine, stick, x, y);
            // On some consoles the stick also works the directional buttons.
            if (stick == 0 && g != null && Choccy.stickIsDpad(g.system().id()))
                s.stickAsDpad(engine, x, y);
            return;
        }
        if (stick != 0) return; // only the first stick moves through the lists
        // The stick counts as up or down only beyond 0.6. For example, y -0.8 moves up once; the
        // stick must return inside the dead zone, storing 0, before the next push moves again.
        int dir = y < -0.6f ? -1 : y > 0.6f ? 1 : 0;
        Integer prev = stickHeld.put(controller, dir);
        if (dir != 0 && (prev == null || prev != dir)) SwingUtilities.invokeLater(() -> move(dir));
    }

    @Override public void releaseAll(int controller) {
        var s = session;
        int engine = controller > 0 ? controller - 1 : Math.max(0, -controller - 1);
        // Only a running game has buttons to release; in the browser this does nothing.
        if (s != null) for (PadButton b : PadButton.values()) s.button(engine, b, false);
    }

    // --- sign-in ---

    private void signIn() {
        // The user name field starts with the last saved user.
        JTextField user = new JTextField(config.get("ra.user", ""), 18);
        JPasswordField pass = new JPasswordField(18);
        JPanel form = new JPanel(new GridLayout(0, 1, 4, 4));
        form.add(new JLabel("RetroAchievements user name"));
        form.add(user);
        form.add(new JLabel("Password (only the sign-in token is kept)"));
        form.add(pass);
        if (JOptionPane.showConfirmDialog(frame, form, "RetroAchievements",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION
                || user.getText().isBlank()) return;
        String u = user.getText().trim(), p = new String(pass.getPassword());
        say("Signing in to RetroAchievements\u2026");
        // The login runs on a daemon thread so the window stays responsive; its result is posted
        // back as a status line.
        Thread t = new Thread(() -> {
            String error = ra.login(u, p);
            SwingUtilities.invokeLater(() -> say(error == null
                    ? "Signed in as " + ra.user() + ": achievements unlock while you play" : error));
        }, "ra-signin");
        t.setDaemon(true);
        t.start();
    }

    /** Play any game file from anywhere: the console picks itself from the file name. */
    private void openFile() {
        FileDialog dialog = new FileDialog(frame, "Play a game with Choccy Milk", FileDialog.LOAD);
        // FileDialog.LOAD is modal, so this returns once the user picks a file or cancels; getFile
        // is null on cancel.
        dialog.setVisible(true);
        if (dialog.getFile() == null) return;
        Path path = Path.of(dialog.getDirectory(), dialog.getFile());
        Game game = gameFor(path);
        if (game == null) say("No console with a core plays " + path.getFileName());
        else play(game);
    }

    static Game gameFor(Path path) {
        // The first console in Systems.ALL order that has a core and whose matches accepts the
        // file name wins.
        String file = path.getFileName().toString();
        for (GameSystem candidate : Systems.ALL)
            if (Cores.has(candidate) && candidate.matches(file)) {
                // Only the last extension is removed: "Foo.v1.sfc" gives "Foo.v1", and a name
                // without a dot is kept whole.
                String name = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
                return new Game(candidate, name, path, List.of());
            }
        return null;
    }

    // --- mouse ---

    private void click(int x, int y, int clicks) {
        // Builds the same Layout the last paint used, so rows line up with what is on screen.
        Layout layout = new Layout();
        if (x < layout.split) {
            // The y >= top check is needed because the int cast truncates toward zero. With top
            // 178 and row 44, y 170 gives -8/44 = -0.18, which casts to 0 and would otherwise hit
            // the first row.
            int index = (int)((y - layout.top) / layout.row);
            if (y >= layout.top && index >= 0 && index < systems.size()) {
                sys = index; sel = 0; scroll = 0; onGames = false;
            }
        } else {
            // scroll is the value the last paintGames left, so the clicked row maps to the game
            // drawn there.
            int index = scroll + (int)((y - layout.top) / layout.row);
            if (y >= layout.top && index >= 0 && index < games().size()) {
                onGames = true; sel = index;
                // A single click only selects; a double click also plays.
                if (clicks >= 2) play(games().get(index));
            }
        }
        repaint();
    }

    // --- full screen ---

    private void fullScreen() {
        GraphicsDevice display = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // Going full screen when this frame is not the full-screen window, and leaving it when it
        // is.
        boolean into = display.getFullScreenWindow() != frame;
        // Decorations can only be changed on a frame that is not displayable, so the frame is
        // disposed first and shown again at the end.
        frame.dispose();
        frame.setUndecorated(into);
        display.setFullScreenWindow(into ? frame : null);   // this also exits it again
        // On leaving full screen, pack restores the panel's preferred size.
        if (!into) frame.pack();
        frame.setVisible(true);
        requestFocusInWindow();
    }

    // --- drawing ---

    private final class Layout {
        /**
         * unit scales everything from a 1100×680 base. A 2200×1360 window gives 2, and 550×340
         * would give 0.5, which is raised to 0.6.
         */
        final int w = getWidth(), h = getHeight();
        final float unit = Math.max(0.6f, Math.min(w / 1100f, h / 680f));
        final float band = 96 * unit;
        final float top = 178 * unit;
        final float row = 44 * unit;
        final float split = Math.max(230 * unit, w * 0.27f);
        /**
         * At 1100×680, (680 - 178 - 56) / 44 = 10.1, so 10 game rows fit; there is always at least
         * one.
         */
        final int rows = Math.max(1, (int)((h - top - 56 * unit) / row));
    }

    @Override protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // While a game shows, screen paints the whole panel and none of the browser is drawn.
        if (playing != null && screen.showing()) {
            int h = getHeight();
            screen.paint(g2, getWidth(), h, NAME + "  \u00b7  F1: Settings  \u00b7  HOME: back to the list",
                    new Font(Font.SANS_SERIF, Font.BOLD, Math.max(11, Math.round(h * 0.028f))));
            return;
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Layout layout = new Layout();
        long now = System.currentTimeMillis();

        MilkIntro cartoon = intro;
        // Once the intro fully covers the panel (cover 1), the page beneath is not painted.
        float cover = cartoon == null ? 0f : cartoon.cover(now);
        if (cover < 1f) {
            look.paintPage(g2, layout.w, layout.h, layout.band, layout.unit, now);
            paintTitle(g2, layout);
            if (systems.isEmpty()) paintEmpty(g2, layout);
            else { paintSystems(g2, layout); paintGames(g2, layout); }
            paintFooter(g2, layout);
        }
        if (cartoon != null) {
            cartoon.paint(g2, layout.w, layout.h, now);
            // The intro ends itself here on the first paint after it is done, stopping the fast
            // repaint timer.
            if (cartoon.done(now)) { intro = null; animation.stop(); }
        }
    }

    private void paintTitle(Graphics2D g, Layout layout) {
        // A small glass of choccy milk beside the name.
        float u = layout.unit, x = 34 * u, y = 26 * u, size = 40 * u;
        // The phase comes from the clock, so the glass keeps moving with the 250 ms repaint timer.
        MilkTheme.glass(g, x, y, size, 56 * u, 0.8f, 1, 1, 0.5f,
                System.currentTimeMillis() / 1400.0,
                new Color(0xF6E9DC), new Color(0xFFF7EE), new Color(0x8A5232), new Color(0xB07650));
        g.setFont(MilkTheme.font(Font.BOLD, 40 * u));
        var fm = g.getFontMetrics();
        float tx = x + size + 22 * u, ty = y + 40 * u;
        g.setColor(new Color(0, 0, 0, 60));
        // The name is drawn once in translucent black 3u lower as a shadow, then over it in two
        // colours, the second word starting at the width of the first.
        g.drawString(NAME, tx, ty + 3 * u);
        g.setColor(new Color(0xFFF7EE));
        g.drawString("Choccy ", tx, ty);
        g.setColor(new Color(0xF2C9A0));
        g.drawString("Milk", tx + fm.stringWidth("Choccy "), ty);
        g.setFont(MilkTheme.font(Font.PLAIN, 14 * u));
        g.setColor(new Color(0xE6CDB8));
        g.drawString("libretro cores, no RetroArch needed  \u00b7  part of WII-UU", tx + 2 * u, y + 62 * u);
        String lookName = look.name + " \u00b7 T";
        var lm = g.getFontMetrics();
        g.setColor(new Color(0xE6CDB8));
        g.drawString(lookName, layout.w - 28 * u - lm.stringWidth(lookName), y + 62 * u);
    }

    private void paintSystems(Graphics2D g, Layout layout) {
        float u = layout.unit;
        // Measures with the bold 17 font before the heading's smaller font is set, because the
        // rows use the bigger one.
        var fm = g.getFontMetrics(MilkTheme.font(Font.BOLD, 17 * u));
        g.setFont(MilkTheme.font(Font.BOLD, 13 * u));
        g.setColor(look.dim);
        g.drawString("CONSOLES", 36 * u, layout.top - 24 * u);
        g.setFont(MilkTheme.font(Font.BOLD, 17 * u));
        for (int i = 0; i < systems.size(); i++) {
            GameSystem s = systems.get(i);
            float rowY = layout.top + i * layout.row;
            // Stops before a row would reach the footer's 56u strip; the console column has no
            // scrolling.
            if (rowY + layout.row > layout.h - 56 * u) break;
            boolean on = i == sys;
            if (on) look.pick(g, 24 * u, rowY + 3 * u, layout.split - 40 * u, layout.row - 6 * u, u, !onGames);
            // The console's own colour as a small drop beside its name.
            float bx = 43 * u, by = rowY + layout.row / 2f;
            // A teardrop about 14u wide and 18u tall, built from four cubic curves around (bx,
            // by).
            GeneralPath drop = new GeneralPath();
            drop.moveTo(bx, by - 9 * u);
            drop.curveTo(bx + 3 * u, by - 4 * u, bx + 7 * u, by - 1 * u, bx + 7 * u, by + 3 * u);
            drop.curveTo(bx + 7 * u, by + 7 * u, bx + 3.5f * u, by + 9 * u, bx, by + 9 * u);
            drop.curveTo(bx - 3.5f * u, by + 9 * u, bx - 7 * u, by + 7 * u, bx - 7 * u, by + 3 * u);
            drop.curveTo(bx - 7 * u, by - 1 * u, bx - 3 * u, by - 4 * u, bx, by - 9 * u);
            g.setColor(s.color());
            g.fill(drop);
            g.setColor(MilkTheme.alpha(look.text, 0.22f));
            g.setStroke(new BasicStroke(1f * u));
            g.draw(drop);
            g.setColor(on && !onGames ? look.pickText : on ? look.text : look.dim);
            String count = Integer.toString(library.snapshot().of(s).size());
            // Space left for the name after the count and margins. The full name is used if it
            // fits, otherwise the short name, and fit ellipsizes whatever still overflows.
            float nameBudget = layout.split - 28 * u - fm.stringWidth(count) - 12 * u - 62 * u;
            g.drawString(fit(fm.stringWidth(s.name()) <= nameBudget ? s.name() : s.shortName(), fm, nameBudget),
                    62 * u, rowY + layout.row / 2f + fm.getAscent() * 0.36f);
            g.drawString(count, layout.split - 28 * u - fm.stringWidth(count),
                    rowY + layout.row / 2f + fm.getAscent() * 0.36f);
        }
    }

    private void paintGames(Graphics2D g, Layout layout) {
        float u = layout.unit;
        List<Game> list = games();
        // Painting adjusts scroll to keep sel visible. With 10 rows, sel 14 and scroll 0, scroll
        // becomes 5, and clicks use the value left here.
        if (sel < scroll) scroll = sel;
        if (sel >= scroll + layout.rows) scroll = sel - layout.rows + 1;
        float x = layout.split + 8 * u;
        float width = layout.w - x - 28 * u;
        float panelTop = layout.top - 10 * u;
        float panelHeight = layout.rows * layout.row + 20 * u;

        g.setFont(MilkTheme.font(Font.BOLD, 13 * u));
        g.setColor(look.dim);
        g.drawString(systems.get(Math.min(sys, systems.size() - 1)).name().toUpperCase(Locale.ROOT)
                + "  \u00b7  " + list.size() + (list.size() == 1 ? " GAME" : " GAMES"), x + 6 * u, layout.top - 24 * u);
        // A solid rounded panel behind the list, so the selection reads.
        look.shadow(g, x - 10 * u, panelTop, width + 20 * u, panelHeight, 22 * u, u);
        g.setColor(look.panel);
        g.fill(new RoundRectangle2D.Float(x - 10 * u, panelTop, width + 20 * u, panelHeight, 22 * u, 22 * u));
        g.setColor(look.panelEdge);
        g.setStroke(new BasicStroke(1.2f * u));
        g.draw(new RoundRectangle2D.Float(x - 10 * u, panelTop, width + 20 * u, panelHeight, 22 * u, 22 * u));

        g.setFont(MilkTheme.font(Font.PLAIN, 18 * u));
        var fm = g.getFontMetrics();
        // Draws at most layout.rows games, starting at scroll.
        for (int i = 0; i < layout.rows && scroll + i < list.size(); i++) {
            int index = scroll + i;
            float rowY = layout.top + i * layout.row;
            if (index == sel) look.pick(g, x, rowY + 3 * u, width, layout.row - 6 * u, u, onGames);
            g.setColor(index == sel && onGames ? look.pickText
                    : index == sel ? look.text : MilkTheme.mix(look.text, look.panel, 0.18f));
            g.drawString(fit(list.get(index).name(), fm, width - 32 * u),
                    x + 18 * u, rowY + layout.row / 2f + fm.getAscent() * 0.36f);
        }
        if (list.size() > layout.rows) { // a thin scrollbar on the panel's edge
            float barTop = panelHeight - 24 * u;
            // The thumb is proportional but at least 24u. At unit 1 with 40 games and 10 rows,
            // barTop is 436 and the thumb 109, and at scroll 30 the offset is (436 - 109) × 30 /
            // 30 = 327.
            float thumb = Math.max(24 * u, barTop * layout.rows / list.size());
            float offset = (barTop - thumb) * scroll / Math.max(1, list.size() - layout.rows);
            g.setColor(MilkTheme.alpha(look.accent, 0.5f));
            g.fill(new RoundRectangle2D.Float(x - 10 * u + (width + 20 * u) - 9 * u, panelTop + 12 * u + offset,
                    4 * u, thumb, 4 * u, 4 * u));
        }
    }

    private void paintEmpty(Graphics2D g, Layout layout) {
        float u = layout.unit;
        // An empty glass, in milk and cocoa, with the instructions in plain speech.
        float size = 120 * u;
        // The glass is drawn with almost no fill, so it reads as empty.
        MilkTheme.glass(g, 46 * u, layout.top + 10 * u, size * 0.72f, size, 0.12f, 0, 0, 0.4f,
                System.currentTimeMillis() / 1600.0,
                look.dark ? look.milk : look.choc, look.milk, look.choc, look.chocLight);
        g.setFont(MilkTheme.font(Font.BOLD, 24 * u));
        g.setColor(look.text);
        g.drawString("The glass is empty.", 46 * u + size * 0.72f + 30 * u, layout.top + 50 * u);
        g.setFont(MilkTheme.font(Font.PLAIN, 18 * u));
        g.setColor(look.dim);
        String[] lines = {
                "Put games in a folder per console under " + config.romBase() + "  (nes, snes, gb, gba, n64, ...),",
                "the same folders WII-UU uses, then press F5.  Or press O to open a game file."};
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], 46 * u + size * 0.72f + 30 * u, layout.top + 86 * u + i * 30 * u);
    }

    private void paintFooter(Graphics2D g, Layout layout) {
        float u = layout.unit;
        g.setFont(MilkTheme.font(Font.PLAIN, 14 * u));
        var fm = g.getFontMetrics();
        // A message shows only if non-empty and under 12 seconds old; otherwise the key help and
        // the sign-in state are shown.
        boolean message = !status.isEmpty() && System.currentTimeMillis() - statusAt < 12000;
        String text = message ? status
                : "F1 Settings   \u2191\u2193 choose   Enter play   \u2190\u2192 consoles / games   O open a file   U / W upscaling / widescreen   T look   F11 full screen   F2 "
                        + (ra.signedIn() ? "RetroAchievements: " + ra.user() : "RetroAchievements sign-in");
        if (message) {
            // A recent status message sits on a soft chip.
            float chipH = 28 * u, chipW = Math.min(fm.stringWidth(text), layout.w - 80 * u) + 28 * u;
            g.setColor(MilkTheme.alpha(look.accent, look.dark ? 0.22f : 0.16f));
            g.fill(new RoundRectangle2D.Float(24 * u, layout.h - 22 * u - chipH * 0.68f, chipW, chipH, chipH, chipH));
            g.setColor(look.dark ? look.accent : look.choc);
        } else g.setColor(look.dim);
        g.drawString(fit(text, fm, layout.w - 80 * u), 38 * u, layout.h - 22 * u);
    }

    private static String fit(String text, FontMetrics fm, float maxWidth) {
        // Shortens text that is wider than maxWidth.
        return UiText.ellipsize(text, fm, maxWidth);
    }

    // --- entry point ---

    public static void main(String[] args) throws Exception {
        // Arguments are read left to right; any argument that is not an option becomes the game to
        // open, and the last one wins.
        Path home = Config.defaultHome();
        Path open = null;
        boolean noIntro = false;
        boolean fullScreen = false;
        for (int i = 0; i < args.length; i++)
            switch (args[i]) {
                case "--home" -> home = Path.of(args[++i]);
                case "--no-intro" -> noIntro = true;
                case "--fullscreen" -> fullScreen = true;
                case "--write-icon" -> {
                    // Saves the app icon as a PNG, then quits.
                    ImageIO.write(MilkTheme.icon(256), "png", Path.of(args[++i]).toFile());
                    return;
                }
                case "--help", "-h" -> {
                    System.out.println("usage: TeltaBex [--home DIR] [--no-intro] [--fullscreen] [GAME]\n"
                            + "  --home DIR  settings folder (default ~/.wiiuu, shared with WII-UU)\n"
                            + "  --no-intro  no start animation (also: choccy.intro=false)\n"
                            + "  --fullscreen  start in fullscreen\n"
                            + "  --write-icon FILE  saves the app icon as a PNG\n"
                            + "  GAME        a game file to play right away");
                    return;
                }
                default -> open = Path.of(args[i]);
            }

        Config config = new Config(home);
        Files.createDirectories(home);

        // Copies into effectively final locals so the event-thread lambda below can capture them.
        Path launchGame = open;
        boolean launchFullScreen = fullScreen;
        boolean darkScreen = SystemTheme.isDark();
        // A game given on the command line skips the intro, as does --no-intro or
        // choccy.intro=false.
        boolean playIntro = !noIntro && open == null && config.getBool("choccy.intro", true);
        SwingUtilities.invokeLater(() -> {
            App app = new App(config, darkScreen);
            JFrame frame = new JFrame(NAME);
            // The frame is stored before any dialog, menu or full-screen call needs it as an
            // owner.
            app.frame = frame;
            // Icons in several sizes, so the system can pick a sharp one.
            frame.setIconImages(MilkTheme.icons());
            frame.getContentPane().setBackground(app.look.bgTop);
            frame.setBackground(app.look.bgTop);
            try { // not every platform lets the taskbar icon be set
                if (Taskbar.isTaskbarSupported()) Taskbar.getTaskbar().setIconImage(MilkTheme.icon(256));
            }
            catch (UnsupportedOperationException | SecurityException ignored) {}
            // Closing is handled by hand, so the game can be asked to quit before the JVM exits.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override public void windowClosing(WindowEvent e) {
                    app.stop();
                    var s = app.session;
                    // Exits when the game process ends or at once without one; the timer below
                    // forces the exit if neither happens within 4 seconds.
                    if (s != null) s.process().onExit().thenRun(() -> System.exit(0));
                    else System.exit(0);
                    // If the game hasn't exited after four seconds, quit anyway.
                    new Timer(4000, ev -> System.exit(0)).start();
                }
            });
            frame.setContentPane(app);
            frame.setJMenuBar(app.menuBar());
            frame.pack();
            frame.setLocationRelativeTo(null);
            // fullScreen makes the frame visible itself, so setVisible is only called on the other
            // path.
            if (launchFullScreen) app.fullScreen();
            else frame.setVisible(true);
            app.requestFocusInWindow();

            if (playIntro) app.startIntro();
            // The panel is the pad hub's sink, so pad input arrives through button, stick and
            // releaseAll.
            new LocalPads(app, false).start();
            app.library.rescanAsync();
            String version = App.class.getPackage().getImplementationVersion();
            // Exposes the library to outside callers, limited to games whose console has a core,
            // and routes their launch and stop to play and stop.
            IntegrationApi.start(config, "choccy",
                    version == null ? "dev" : version, app.library,
                    rom -> Cores.has(rom.system()), new IntegrationApi.Controls() {
                        @Override public Game current() { return app.playing; }
                        @Override public boolean launch(Game game) { return app.play(game); }
                        @Override public void stop() { app.stop(); }
                    });
            if (launchGame != null) {
                // The path is made absolute before matching, and the game starts only after the
                // frame, pads and rescan are set up.
                Game game = gameFor(launchGame.toAbsolutePath());
                if (game == null) app.say("No console with a core plays " + launchGame.getFileName());
                else app.play(game);
            }
        });
    }
}
