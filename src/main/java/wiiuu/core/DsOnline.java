/*
 * Reads the DS online settings from Config with their defaults (off, blank DNS, "Player") and
 * checks typed DNS and name values.
 */
package wiiuu.core;

/** The DS online settings (choccy.nds.*). */
public final class DsOnline {
    private DsOnline() {}

    public static boolean enabled(Config config) { return config.getBool("choccy.nds.online", false); }

    public static String dns(Config config) { return config.get("choccy.nds.dns", ""); }

    public static String username(Config config) { return config.get("choccy.nds.username", "Player"); }

    /** Blank, or a dotted IPv4 address of four parts 0-255. */
    public static boolean validDns(String s) {
        if (s.isBlank()) return true;
        if (!s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
        for (String part : s.split("\\.")) if (Integer.parseInt(part) > 255) return false;
        return true;
    }

    public static boolean validName(String s) { return s.matches("[A-Za-z0-9_-]{1,10}"); }
}
