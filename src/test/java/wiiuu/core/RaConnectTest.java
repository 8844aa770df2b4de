/*
 * Runs RaConnect against a local HttpServer that stands in for the service's dorequest.php. The
 * server looks up each request's form body in a fixed map and answers with a success or error
 * envelope. The test points "ra.server" at it and walks through a failed login, a good login, an
 * unknown and a known game lookup, and an award.
 */
package wiiuu.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class RaConnectTest {
    /** Answers to exact forms; others are refused with an error status, as the service does. */
    private static final Map<String, String> ANSWERS = Map.of(
            "r=login2&u=ann&p=p%26w", "'User':'Ann','Token':'tk'",
            "r=gameid&m=abc", "'GameID':7",
            "r=gameid&m=def", "'GameID':0",
            "r=patch&u=Ann&t=tk&g=7", "'PatchData': {'Title': 'Caf\\u00e9 \\'Run\\'', 'Achievements': [{'ID': 1,"
                    + " 'MemAddr': '0xH0010=128', 'Title': 'Jump', 'Description': '', 'Points': 5}]}",
            "r=startsession&u=Ann&t=tk&g=7", "'Unlocks':[{'ID':1}]",
            "r=awardachievement&u=Ann&t=tk&a=1&h=0", "'AchievementID':1");

    @Test
    void signsInAndFetchesAGameSet(@TempDir Path home) throws Exception {
        // Port 0 lets the OS pick a free port, which is read back when the config is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dorequest.php", exchange -> {
            // The whole body is the lookup key, so field order and encoding must match what
            // RaConnect sends exactly; for example the password "p&w" must arrive as p%26w.
            String answer = ANSWERS.get(new String(exchange.getRequestBody().readAllBytes()));
            byte[] body = ("{'Success':" + (answer != null ? "true," + answer : "false,'Error':'Wrong password.'") + "}")
                    .replace('\'', '"').getBytes();
            // Unmatched forms get 401 along with the Error text, so the client has to read the
            // body of a failed response.
            exchange.sendResponseHeaders(answer != null ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Config config = new Config(home);
            config.set("ra.server", "http://127.0.0.1:" + server.getAddress().getPort());
            RaConnect ra = new RaConnect(config, "test");
            // A failed login returns the service's Error text; a successful one returns null.
            assertEquals("Wrong password.", ra.login("ann", "nope"));
            assertNull(ra.login("ann", "p&w"));
            // Re-reading the config shows the token was persisted, and the file not containing
            // "p&w" shows the password was not stored.
            assertEquals("Ann tk false", ra.user() + " " + new Config(home).get("ra.token", null) + " "
                    + Files.readString(home.resolve("config.properties")).contains("p&w"));
            // A GameID of 0 means no set exists, and gameSet gives null.
            assertNull(ra.gameSet("def"));
            RaConnect.GameSet set = ra.gameSet("abc");
            // Unlocked IDs come from the startsession reply, and warning is null when nothing went
            // wrong.
            assertEquals("Caf\u00e9 \"Run\" [Achievement[id=1, title=Jump, description=, points=5, memAddr=0xH0010=128]] [1] null",
                    set.title() + " " + set.achievements() + " " + set.unlocked() + " " + set.warning());
            // The award form carries the achievement ID and h=0; a null result means success.
            assertNull(ra.award(set.achievements().get(0)));
        } finally {
            server.stop(0);
        }
    }
}
