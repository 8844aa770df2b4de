package wiiuu.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A loopback HTTP API for other programs that share HOME: GET /status and /games, POST /play?path=
 * and /stop, answered in JSON. Its address is written to HOME/&lt;app&gt;-api.url.
 */
public final class IntegrationApi {
    private IntegrationApi() {}

    public interface Controls {
        Game current();

        boolean launch(Game game);

        void stop();
    }

    public static void start(Config config, String app, String version, Library library, Predicate<Game> playable,
            Controls controls) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Integer.parseInt(config.get(app + ".api.port", "0"))), 0);
            server.createContext("/", exchange -> {
                try {
                    switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
                        case "GET /status" -> reply(exchange, 200, "{\"app\":" + quote(app) + ",\"version\":" + quote(version)
                                + ",\"playing\":" + json(controls.current()) + "}");
                        case "GET /games" -> reply(exchange, 200, library.snapshot().all().stream().filter(playable)
                                .map(IntegrationApi::json).collect(Collectors.joining(",", "[", "]")));
                        case "POST /play" -> {
                            String path = "";
                            String query = exchange.getRequestURI().getRawQuery();
                            for (String pair : (query == null ? "" : query).split("&"))
                                if (pair.startsWith("path=")) path = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                            String wanted = path;
                            Game game = library.snapshot().all().stream()
                                    .filter(g -> playable.test(g) && g.path().toString().equals(wanted)).findFirst().orElse(null);
                            if (game == null) { reply(exchange, 404, "{\"error\":\"no such game\"}"); return; }
                            // The app's state belongs to the Swing thread.
                            AtomicBoolean started = new AtomicBoolean();
                            SwingUtilities.invokeAndWait(() -> started.set(controls.launch(game)));
                            reply(exchange, 200, "{\"started\":" + started + "}");
                        }
                        case "POST /stop" -> {
                            SwingUtilities.invokeAndWait(controls::stop);
                            reply(exchange, 200, "{\"stopped\":true}");
                        }
                        default -> reply(exchange, 404, "{\"error\":\"unknown request\"}");
                    }
                } catch (Exception e) {
                    reply(exchange, 500, "{\"error\":" + quote(String.valueOf(e)) + "}");
                } finally {
                    exchange.close();
                }
            });
            server.start();
            Files.writeString(config.home().resolve(app + "-api.url"),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        } catch (IOException | RuntimeException e) {
            System.err.println("[api] not started: " + e);
        }
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String json(Game game) {
        return game == null ? "null" : "{\"system\":" + quote(game.system().id()) + ",\"name\":" + quote(game.name())
                + ",\"path\":" + quote(game.path().toString()) + "}";
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray())
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return out.append('"').toString();
    }
}
