package wiiuu.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/** Achievements for a running game. */
public final class ChoccyCheevos {
    private ChoccyCheevos() {}

    /** Called on the Swing thread. */
    public interface Events {
        void found(RaConnect.GameSet set);

        void unlocked(RaConnect.Achievement achievement, int earned, int total, String warning);
    }

    /** Nothing when not signed in; else looks the ROM up off the Swing thread and watches its memory. */
    public static void start(RaConnect ra, Choccy.Session session, Game game, Events events) {
        if (!ra.signedIn()) return;
        Thread t = new Thread(() -> {
            RaConnect.GameSet set;
            try (InputStream in = new DigestInputStream(Files.newInputStream(game.path()),
                    MessageDigest.getInstance("MD5"))) {
                in.transferTo(OutputStream.nullOutputStream());
                set = ra.gameSet(HexFormat.of().formatHex(((DigestInputStream) in).getMessageDigest().digest()));
            } catch (IOException | NoSuchAlgorithmException e) {
                System.out.println("[ra] no achievements for " + game.name() + ": " + e.getMessage());
                return;
            }
            if (set == null) {
                System.out.println("[ra] the achievements service doesn't know " + game.name());
                return;
            }
            SwingUtilities.invokeLater(() -> events.found(set));
            if (set.warning() != null) {
                System.out.println("[ra] " + set.title() + ": " + set.warning());
                return;
            }
            Map<RaConnect.Achievement, Trigger> pending = new LinkedHashMap<>();
            for (RaConnect.Achievement a : set.achievements()) {
                if (set.unlocked().contains(a.id())) continue;
                try {
                    pending.put(a, new Trigger(a.memAddr()));
                } catch (IllegalArgumentException e) {
                    System.out.println("[ra] skipping " + a.title() + ": " + e.getMessage());
                }
            }
            // Runs on the thread that hands over the frames, one frame at a time.
            int[] earned = {set.unlocked().size()};
            byte[][] previous = {null};
            session.watchMemory(ram -> {
                byte[] before = previous[0] == null ? ram : previous[0];
                for (Iterator<Map.Entry<RaConnect.Achievement, Trigger>> it = pending.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<RaConnect.Achievement, Trigger> entry = it.next();
                    if (!entry.getValue().test(ram, before)) continue;
                    it.remove();
                    RaConnect.Achievement a = entry.getKey();
                    int count = ++earned[0];
                    new Thread(() -> {
                        String warning = ra.award(a);
                        SwingUtilities.invokeLater(() -> events.unlocked(a, count, set.achievements().size(), warning));
                    }, "ra-award").start();
                }
                previous[0] = ram.clone();
            });
        }, "ra-game");
        t.setDaemon(true);
        t.start();
    }

    /** A MemAddr, evaluated once a frame against SYSTEM_RAM and the previous frame's copy. */
    static final class Trigger {
        private static final String OPERAND = "d?0x[HXM-T]?\\p{XDigit}+|h\\p{XDigit}+|\\d+";
        private static final Pattern CONDITION = Pattern.compile(
                "(?:([RP]):)?(" + OPERAND + ")(<=|>=|!=|=|<|>)(" + OPERAND + ")(?:\\.(\\d+)\\.)?");

        private final List<List<Condition>> groups = new ArrayList<>();
        private boolean armed;

        Trigger(String memAddr) {
            // "S" splits groups, except in 0xS (bit 6).
            for (String group : memAddr.split("(?<!0x)S")) {
                List<Condition> conditions = new ArrayList<>();
                for (String c : group.split("_")) {
                    Matcher m = CONDITION.matcher(c);
                    if (!m.matches()) throw new IllegalArgumentException("can't read " + c);
                    conditions.add(new Condition(m.group(1) == null ? ' ' : m.group(1).charAt(0), operand(m.group(2)),
                            m.group(3), operand(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5))));
                }
                groups.add(conditions);
            }
        }

        private static Operand operand(String s) {
            if (s.startsWith("h")) return new Operand('C', Long.parseLong(s.substring(1), 16), false);
            if (!s.contains("0x")) return new Operand('C', Long.parseLong(s), false);
            boolean delta = s.startsWith("d");
            String rest = s.substring(delta ? 3 : 2);
            char first = rest.charAt(0), size = first == 'H' || first == 'X' || first >= 'M' && first <= 'T' ? first : ' ';
            return new Operand(size, Long.parseLong(size == ' ' ? rest : rest.substring(1), 16), delta);
        }

        /** True on the frame the achievement is met, once it has been unmet since the start. */
        boolean test(byte[] ram, byte[] previous) {
            boolean reset = false, core = false, alt = groups.size() == 1;
            for (int g = 0; g < groups.size(); g++) {
                List<Condition> group = groups.get(g);
                boolean paused = false, held = true;
                for (Condition c : group) if (c.flag == 'P') paused |= c.holds(ram, previous);
                if (paused) continue;
                for (Condition c : group) {
                    if (c.flag == 'P') continue;
                    boolean h = c.holds(ram, previous);
                    if (c.flag == 'R') reset |= h;
                    else held &= h;
                }
                if (g == 0) core = held;
                else alt |= held;
            }
            if (reset) for (List<Condition> group : groups) for (Condition c : group) c.hits = 0;
            boolean met = core && alt && !reset;
            if (!armed) {
                armed = !met;
                return false;
            }
            return met;
        }
    }

    /** size: 'C' a constant, 'H' 8-bit, ' ' 16-bit, 'X' 32-bit, 'M'..'T' bit 0..7. */
    private record Operand(char size, long value, boolean delta) {
        long read(byte[] ram, byte[] previous) {
            if (size == 'C') return value;
            byte[] from = delta ? previous : ram;
            int n = size == 'X' ? 4 : size == ' ' ? 2 : 1;
            if (value + n > from.length) return 0;
            long v = 0;
            for (int i = n - 1; i >= 0; i--) v = v << 8 | from[(int) value + i] & 0xFF;
            return size >= 'M' && size <= 'T' ? v >> (size - 'M') & 1 : v;
        }
    }

    private static final class Condition {
        final char flag;
        final Operand left, right;
        final String op;
        final int target;
        int hits;

        Condition(char flag, Operand left, String op, Operand right, int target) {
            this.flag = flag;
            this.left = left;
            this.op = op;
            this.right = right;
            this.target = target;
        }

        /** Whether it holds now; with a hit target, whether it has held on that many frames. */
        boolean holds(byte[] ram, byte[] previous) {
            long a = left.read(ram, previous), b = right.read(ram, previous);
            boolean now = switch (op) {
                case "=" -> a == b;
                case "!=" -> a != b;
                case "<" -> a < b;
                case "<=" -> a <= b;
                case ">" -> a > b;
                default -> a >= b;
            };
            if (target == 0) return now;
            if (now && hits < target) hits++;
            return hits >= target;
        }
    }
}
