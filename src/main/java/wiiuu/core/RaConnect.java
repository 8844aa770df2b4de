/*
 * Talks to the achievements service through post(). post() sends name/value fields as a form,
 * reads the JSON reply with a small regex-driven parser, and turns any reply without Success true
 * into an IOException. login stores the returned user and token in Config and saves them, and
 * later calls read them from there. gameSet needs three requests in order: the game id for the
 * ROM's MD5, the achievement set, then a session that reports which achievements are already
 * unlocked.
 */
package wiiuu.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The achievements service's connect API. */
@SuppressWarnings("unchecked")
public final class RaConnect {

    public record Achievement(int id, String title, String description, int points, String memAddr) {}

    public record GameSet(String title, List<Achievement> achievements, Set<Integer> unlocked, String warning) {}

    /**
     * Matches one token at a time: a quoted string (group 1 holds its inside, escapes included), a
     * brace or bracket, or a bare word such as a number, true, false or null. Commas, colons and
     * spaces fall between matches and so are skipped.
     */
    private static final Pattern TOKEN = Pattern.compile("\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\"|[{}\\[\\]]|[^\\s,:{}\\[\\]\"]+");
    private static final Pattern ESCAPE = Pattern.compile("\\\\u(\\p{XDigit}{4})|\\\\(.)");
    /**
     * Returned by json() for a closing brace or bracket, which ends the current map or list.
     */
    private static final Object END = new Object();

    private final Config config;
    private final String userAgent;

    public RaConnect(Config config, String userAgent) {
        this.config = config;
        this.userAgent = userAgent;
    }

    public boolean signedIn() { return token() != null; }

    public String user() { return config.get("ra.user", null); }

    private String token() { return config.get("ra.token", null); }

    /** Null when signed in, else the error. */
    public String login(String user, String password) {
        try {
            var answer = post("r", "login2", "u", user, "p", password);
            config.set("ra.user", (String) answer.get("User"));
            config.set("ra.token", (String) answer.get("Token"));
            config.save();
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /** Null when the service doesn't know the ROM with this MD5. */
    public GameSet gameSet(String md5) throws IOException {
        // JSON numbers come back as Double, so each one is cast through double to int; 1234.0
        // becomes "1234". A GameID of 0 means the service doesn't know the ROM.
        String g = "" + (int) (double) post("r", "gameid", "m", md5).get("GameID");
        if (g.equals("0")) return null;
        var patch = (Map<String, Object>) post("r", "patch", "u", user(), "t", token(), "g", g).get("PatchData");
        var achievements = new ArrayList<Achievement>();
        for (Map<String, Object> a : (List<Map<String, Object>>) patch.get("Achievements"))
            achievements.add(new Achievement((int) (double) a.get("ID"), (String) a.get("Title"), (String) a.get("Description"),
                    (int) (double) a.get("Points"), (String) a.get("MemAddr")));
        var unlocked = new HashSet<Integer>();
        for (Map<String, Object> a : (List<Map<String, Object>>) post("r", "startsession", "u", user(), "t", token(), "g", g)
                .get("Unlocks")) unlocked.add((int) (double) a.get("ID"));
        return new GameSet((String) patch.get("Title"), achievements, unlocked, (String) patch.get("Warning"));
    }

    /** Null when sent, else the error that kept it from being sent. */
    public String award(Achievement achievement) {
        try {
            post("r", "awardachievement", "u", user(), "t", token(), "a", "" + achievement.id(), "h", "0");
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /** The answer when it has Success, else an IOException with its Error. */
    private Map<String, Object> post(String... fields) throws IOException {
        String form = "", server = config.get("ra.server", "https://retroachievements.org");
        // Fields come in name/value pairs: ("r","login2","u","x") builds "&r=login2&u=x", and the
        // leading "&" is cut before sending.
        for (int i = 0; i < fields.length; i += 2) form += "&" + fields[i] + "=" + URLEncoder.encode(fields[i + 1], "UTF-8");
        var c = (HttpURLConnection) new URL(server + "/dorequest.php").openConnection();
        c.setRequestProperty("User-Agent", userAgent);
        c.setReadTimeout(15000);
        c.setDoOutput(true);
        Object answer;
        try {
            c.getOutputStream().write(form.substring(1).getBytes());
            // Failures come with an error status and a JSON body.
            answer = json(TOKEN.matcher(new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream())
                    .readAllBytes(), "UTF-8")));
        } catch (IOException | RuntimeException e) {
            // Any I/O or parse failure becomes the answer, so the message below names it.
            answer = e;
        }
        if (answer instanceof Map<?, ?> map && Boolean.TRUE.equals(map.get("Success"))) return (Map<String, Object>) map;
        // The service's Error text is used when it is present. Otherwise the message shows the
        // server and whatever came back.
        throw new IOException(answer instanceof Map<?, ?> m && m.get("Error") instanceof String error ? error
                : "No answer from " + server + " (" + answer + ")");
    }

    /** The next JSON value (commas and colons are skipped): maps, lists, doubles. */
    private static Object json(Matcher tokens) {
        tokens.find();
        String t = tokens.group();
        // An opening brace or bracket reads values until END. In a map, each value read here is a
        // key, and the next json() call gives that key's value.
        if ("{[".contains(t)) {
            var map = new HashMap<String, Object>();
            var list = new ArrayList<Object>();
            for (Object v; (v = json(tokens)) != END;)
                if (t.equals("[")) list.add(v);
                else map.put((String) v, json(tokens));
            return t.equals("{") ? map : list;
        }
        if ("}]".contains(t)) return END;
        if (tokens.group(1) != null) return ESCAPE.matcher(tokens.group(1)).replaceAll(e -> Matcher.quoteReplacement(
                e.group(1) != null ? "" + (char) Integer.parseInt(e.group(1), 16) : e.group(2)));
        // Any other bare word is parsed as a Double, so whole numbers also come back as Double.
        return t.equals("null") ? null : t.matches("true|false") ? Boolean.valueOf(t) : Double.valueOf(t);
    }
}
