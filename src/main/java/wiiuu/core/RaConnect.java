package wiiuu.core;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The achievements service's connect API: POST form requests to dorequest.php, JSON answers. */
@SuppressWarnings("unchecked")
public final class RaConnect {

    public record Achievement(int id, String title, String description, int points, String memAddr) {}

    public record GameSet(String title, List<Achievement> achievements, Set<Integer> unlocked, String warning) {}

    private final Config config;
    private final String userAgent;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public RaConnect(Config config, String userAgent) {
        this.config = config;
        this.userAgent = userAgent;
    }

    public boolean signedIn() { return user() != null && token() != null; }

    public String user() { return config.get("ra.user", null); }

    private String token() { return config.get("ra.token", null); }

    /** Null when signed in, else the error. Only the token is kept, never the password. */
    public String login(String user, String password) {
        try {
            Map<String, Object> answer = post("r", "login2", "u", user, "p", password);
            config.set("ra.user", (String) answer.get("User"));
            config.set("ra.token", (String) answer.get("Token"));
            config.save();
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /** The achievement set of the ROM with this MD5; null when the service doesn't know the ROM. */
    public GameSet gameSet(String md5) throws IOException {
        int id = number(post("r", "gameid", "m", md5).get("GameID"));
        if (id == 0) return null;
        String g = Integer.toString(id);
        Map<String, Object> patch = (Map<String, Object>) post("r", "patch", "u", user(), "t", token(), "g", g)
                .get("PatchData");
        List<Achievement> achievements = new ArrayList<>();
        for (Object o : (List<Object>) patch.getOrDefault("Achievements", List.of())) {
            Map<String, Object> a = (Map<String, Object>) o;
            achievements.add(new Achievement(number(a.get("ID")), (String) a.get("Title"),
                    (String) a.get("Description"), number(a.get("Points")), (String) a.get("MemAddr")));
        }
        // The service lists unlocks as {ID, When}; a bare ID is taken too.
        Set<Integer> unlocked = new HashSet<>();
        for (Object o : (List<Object>) post("r", "startsession", "u", user(), "t", token(), "g", g)
                .getOrDefault("Unlocks", List.of()))
            unlocked.add(number(o instanceof Map<?, ?> m ? m.get("ID") : o));
        return new GameSet((String) patch.get("Title"), achievements, unlocked, (String) patch.get("Warning"));
    }

    /** Null when the award was sent, else the error that kept it from being sent. */
    public String award(Achievement achievement) {
        try {
            post("r", "awardachievement", "u", user(), "t", token(), "a", Integer.toString(achievement.id()), "h", "0");
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    private static int number(Object o) { return ((Number) o).intValue(); }

    /** Posts the name/value pairs; the answer when it has Success, else an IOException with its Error. */
    private Map<String, Object> post(String... fields) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        String server = config.get("ra.server", "https://retroachievements.org");
        HttpResponse<String> response;
        try {
            response = http.send(HttpRequest.newBuilder(URI.create(server.replaceAll("/+$", "") + "/dorequest.php"))
                    .timeout(Duration.ofSeconds(20)).header("User-Agent", userAgent)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException e) {
            throw new IOException("Can't reach the achievements service at " + server + " (" + e + ")");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        }
        // Failures come with an HTTP error status and a JSON body; the body is read either way.
        Map<String, Object> answer;
        try {
            answer = (Map<String, Object>) new Json(response.body()).value();
        } catch (RuntimeException e) {
            throw new IOException("The achievements service answered HTTP " + response.statusCode() + " without JSON");
        }
        if (!Boolean.TRUE.equals(answer.get("Success")))
            throw new IOException(answer.get("Error") instanceof String error ? error
                    : "The achievements service refused (HTTP " + response.statusCode() + ")");
        return answer;
    }

    /** A tiny JSON reader: objects become maps, arrays lists, numbers doubles. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) { this.text = text; }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new HashMap<>();
                if (next() == '}') return map;
                at--;
                do {
                    next();
                    String key = string();
                    next(); // the colon
                    map.put(key, value());
                } while (next() == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (next() == ']') return list;
                at--;
                do list.add(value()); while (next() == ',');
                return list;
            }
            if (c == '"') return string();
            int start = --at;
            while (at < text.length() && ",]} \t\r\n".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE
                    : word.equals("null") ? null : Double.valueOf(word);
        }

        /** The next character that isn't white space. */
        private char next() {
            while (Character.isWhitespace(text.charAt(at))) at++;
            return text.charAt(at++);
        }

        /** A string whose opening quote has been read. */
        private String string() {
            StringBuilder s = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"'; s.append(c)) {
                if (c != '\\') continue;
                c = text.charAt(at++);
                c = switch (c) {
                    case 'n' -> '\n';
                    case 't' -> '\t';
                    case 'r' -> '\r';
                    case 'b' -> '\b';
                    case 'f' -> '\f';
                    case 'u' -> (char) Integer.parseInt(text.substring(at, at += 4), 16);
                    default -> c;
                };
            }
            return s.toString();
        }
    }
}
