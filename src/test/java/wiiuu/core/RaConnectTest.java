package wiiuu.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class RaConnectTest {
    /** Answers like the service for user ann (password pw, token tk) and game 7 (MD5 abc). */
    private static String answer(Map<String, String> f) {
        boolean token = "ann".equals(f.get("u")) && "tk".equals(f.get("t"));
        return switch (f.get("r")) {
            case "login2" -> "pw".equals(f.get("p")) ? "{\"Success\":true,\"User\":\"ann\",\"Token\":\"tk\"}"
                    : "{\"Success\":false,\"Error\":\"Invalid user/password combination.\"}";
            case "gameid" -> "{\"Success\":true,\"GameID\":" + ("abc".equals(f.get("m")) ? 7 : 0) + "}";
            case "patch" -> token && "7".equals(f.get("g")) ? """
                    {"Success": true, "PatchData": {"ID": 7, "Title": "Caf\\u00e9 \\"Run\\"", "Achievements": [
                      {"ID": 1, "MemAddr": "0xH0010=128", "Title": "Jump", "Description": "Press A", "Points": 5},
                      {"ID": 2, "MemAddr": "0xH0011=1", "Title": "Land", "Description": "", "Points": 10, "Flags": 3}]}}
                    """ : "{\"Success\":false}";
            case "startsession" -> "{\"Success\":true,\"Unlocks\":[{\"ID\":2,\"When\":1700000000}]}";
            default -> token && "1".equals(f.get("a")) && "0".equals(f.get("h")) ? "{\"Success\":true}"
                    : "{\"Success\":false,\"Error\":\"refused\"}";
        };
    }

    @Test
    void signsInAndFetchesAGameSet(@TempDir Path home) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dorequest.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
                form.put(pair.split("=")[0], URLDecoder.decode(pair.split("=", 2)[1], StandardCharsets.UTF_8));
            String text = answer(form);
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // Like the service, failures come with an error status.
            exchange.sendResponseHeaders(text.contains("\"Success\":false") ? 401 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Config config = new Config(home);
            config.set("ra.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            RaConnect ra = new RaConnect(config, "test");
            assertEquals("Invalid user/password combination.", ra.login("ann", "nope"));
            assertFalse(ra.signedIn());
            assertNull(ra.login("ann", "pw"));
            assertTrue(ra.signedIn());
            String saved = Files.readString(home.resolve("config.properties"));
            assertTrue(saved.contains("ra.token=tk") && saved.contains("ra.user=ann") && !saved.contains("pw"));

            assertNull(ra.gameSet("def"));
            RaConnect.GameSet set = ra.gameSet("abc");
            assertEquals("Caf\u00e9 \"Run\"", set.title());
            assertEquals(List.of(new RaConnect.Achievement(1, "Jump", "Press A", 5, "0xH0010=128"),
                    new RaConnect.Achievement(2, "Land", "", 10, "0xH0011=1")), set.achievements());
            assertEquals(Set.of(2), set.unlocked());
            assertNull(set.warning());
            assertNull(ra.award(set.achievements().get(0)));
            assertEquals("refused", ra.award(set.achievements().get(1)));
        } finally {
            server.stop(0);
        }
    }
}
