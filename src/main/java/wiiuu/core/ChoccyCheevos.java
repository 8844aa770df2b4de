/*
 * Unlocks achievements by checking the running game's memory each frame. `start` hashes the ROM
 * file and looks up its set through `RaConnect` off the Swing thread. `watch` reports the set,
 * builds a `Trigger` for each achievement not yet unlocked, and asks the session for SYSTEM_RAM
 * every frame. Each frame, on the session's reader thread, it tests every pending trigger against
 * this frame's and the previous frame's RAM. When a trigger is met, its achievement is awarded on
 * a new thread and reported on the Swing thread.
 */
package wiiuu.core;

import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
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

    /** Works off the Swing thread; nothing when not signed in. */
    public static void start(RaConnect ra, Choccy.Session session, Game game, Events events) {
        // Returns without starting a thread, so `Events` is never called.
        if (!ra.signedIn()) return;
        new Thread(() -> {
            try {
                // The whole ROM file is hashed with MD5 into lowercase hex to look up its set. Any
                // failure, including an unknown ROM, is only logged.
                watch(ra, session, events, ra.gameSet(HexFormat.of().formatHex(
                        MessageDigest.getInstance("MD5").digest(Files.readAllBytes(game.path())))));
            } catch (Exception e) {
                System.out.println("[ra] no achievements for " + game.name() + ": " + e.getMessage());
            }
        }).start();
    }

    private static void watch(RaConnect ra, Choccy.Session session, Events events, RaConnect.GameSet set) throws IOException {
        if (set == null) throw new IOException("an unknown ROM");
        SwingUtilities.invokeLater(() -> events.found(set));
        // `found` is posted before this check, so the app shows the set even when its warning
        // stops the watching.
        if (set.warning() != null) throw new IOException(set.warning());
        var pending = new HashMap<RaConnect.Achievement, Trigger>();
        for (RaConnect.Achievement a : set.achievements())
            if (!set.unlocked().contains(a.id())) pending.put(a, new Trigger(a.memAddr()));
        int[] earned = {set.unlocked().size()};
        // The previous frame's RAM starts empty, so delta operands read 0 on the first frame.
        byte[][] previous = {{}};
        // This runs on the session's reader thread for each 'M' message. `pending`, `earned` and
        // `previous` are touched only there.
        session.watchMemory(ram -> {
            pending.keySet().removeIf(a -> {
                if (!pending.get(a).test(ram, previous[0])) return false;
                // The count is taken before the thread starts, so each award reports its own
                // number even if awards finish out of order.
                int count = ++earned[0];
                // Awarding on its own thread keeps the reader from being held while `ra.award`
                // runs.
                new Thread(() -> {
                    String warning = ra.award(a);
                    SwingUtilities.invokeLater(() -> events.unlocked(a, count, set.achievements().size(), warning));
                }).start();
                return true;
            });
            // Saved after testing, so the next frame's delta operands see this frame's values.
            previous[0] = ram.clone();
        });
    }

    /** A MemAddr, tested each frame; one it can't read is never met. */
    static final class Trigger {
        /**
         * The captures are the delta flag 'd', the size prefix and the value, which is an address
         * for memory sizes and a constant otherwise.
         */
        private static final String OPERAND = "(d?)(0x[HXM-T]?|h|)(\\p{XDigit}+)"; // delta, size, value
        private static final Pattern CONDITION = Pattern.compile(
                "(?:([RP]):)?" + OPERAND + "(<=|>=|!=|=|<|>)" + OPERAND + "(?:\\.(\\d+)\\.)?");

        private final List<List<Condition>> groups = new ArrayList<>();
        private boolean armed;

        Trigger(String memAddr) {
            // The first group is the core. Each later group, split on S, is an alternative.
            // Conditions within a group are joined by '_'.
            for (String group : memAddr.split("(?<!0x)S")) { // not the S of 0xS (bit 6)
                var conditions = new ArrayList<Condition>();
                for (String c : group.split("_")) {
                    Matcher m = CONDITION.matcher(c);
                    // A single unreadable condition empties `groups`. With no groups, `core` stays
                    // false, so `test` is never met.
                    if (!m.matches()) {
                        groups.clear();
                        return;
                    }
                    conditions.add(new Condition(m.group(1) == null ? ' ' : m.group(1).charAt(0), operand(m, 2),
                            m.group(5), operand(m, 6), m.group(9) == null ? 0 : Integer.parseInt(m.group(9)), new int[1]));
                }
                groups.add(conditions);
            }
        }

        private static Operand operand(Matcher m, int i) {
            // A bare constant is decimal. An "h" constant and every memory address are
            // hexadecimal.
            return new Operand(m.group(i + 1), Long.parseLong(m.group(i + 2), m.group(i + 1).isEmpty() ? 10 : 16),
                    !m.group(i).isEmpty());
        }

        /** Met, and unmet at least once since the first test. */
        boolean test(byte[] ram, byte[] previous) {
            // With only a core group, there are no alternatives to satisfy, so `alt` starts true.
            boolean reset = false, core = false, alt = groups.size() == 1;
            for (int g = 0; g < groups.size(); g++) {
                boolean paused = false, held = true;
                for (Condition c : groups.get(g)) if (c.flag == 'P') paused |= c.holds(ram, previous);
                // A paused group is skipped whole. A paused core leaves `core` false for this
                // frame, and a paused alternative adds nothing.
                if (paused) continue;
                for (Condition c : groups.get(g)) {
                    if (c.flag == 'R') reset |= c.holds(ram, previous);
                    else if (c.flag != 'P') held &= c.holds(ram, previous);
                }
                if (g == 0) core = held;
                else alt |= held;
            }
            // A reset-if that holds in any group clears the hit counts of every condition and
            // blocks the trigger this frame.
            if (reset) for (List<Condition> group : groups) for (Condition c : group) c.hits[0] = 0;
            boolean met = core && alt && !reset;
            // Until the trigger has been seen unmet once, it never fires. An achievement whose
            // conditions already hold when watching starts can't unlock at once.
            if (armed) return met;
            armed = !met;
            return false;
        }
    }

    /** size: "" or "h" a constant, "0xH" 8-bit, "0x" 16-bit, "0xX" 32-bit, "0xM".."0xT" bit 0..7. */
    private record Operand(String size, long value, boolean delta) {
        long read(byte[] ram, byte[] previous) {
            // "" and "h" are the constants and have a size shorter than 2.
            if (size.length() < 2) return value;
            byte[] from = delta ? previous : ram;
            long v = 0;
            // Starting from the highest byte makes the lowest address the least significant byte.
            // For example, RAM 0x34 at 0x10 and 0x12 at 0x11 read as "0x" 10 gives 0x1234. A byte
            // past the end of RAM reads as 0.
            for (int i = size.equals("0xX") ? 3 : size.equals("0x") ? 1 : 0; i >= 0; i--)
                v = v << 8 | (value + i < from.length ? from[(int) value + i] & 0xFF : 0);
            // The bit sizes read one byte and keep a single bit. "0xM" is bit 0 and "0xT" is bit
            // 7.
            return size.matches("0x[M-T]") ? v >> (size.charAt(2) - 'M') & 1 : v;
        }
    }

    /** flag: ' ', 'R' (reset-if) or 'P' (pause-if); target: the hits needed, 0 for none. */
    private record Condition(char flag, Operand left, String op, Operand right, int target, int[] hits) {
        boolean holds(byte[] ram, byte[] previous) {
            // op lists the outcomes it takes; "!=" is "=" turned round.
            int order = Long.compare(left.read(ram, previous), right.read(ram, previous));
            // Each operator lists the outcomes it accepts. For example, "<=" with equal values
            // contains "=", so it holds. "!=" contains only "=", so the XOR turns it round: equal
            // values give false and unequal values give true.
            boolean now = op.contains(order < 0 ? "<" : order > 0 ? ">" : "=") != op.equals("!=");
            // Hits count frames on which the comparison held, capped at the target. Once reached,
            // the condition stays true until a reset clears it.
            if (target > 0 && now && hits[0] < target) hits[0]++;
            return target == 0 ? now : hits[0] >= target;
        }
    }
}
