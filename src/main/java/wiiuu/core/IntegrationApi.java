package wiiuu.core;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

/** A loopback HTTP API for other programs that share HOME. */
public final class IntegrationApi {
    private IntegrationApi() {}

    /**
     * launch and stop are called only on the Swing event thread, while current() is called on the
     * HTTP handler thread.
     */
    public interface Controls {
        Game current();

        boolean launch(Game game);

        void stop();
    }

    public static void start(Config config, String app, String version, Library library, Predicate<Game> playable,
            Controls controls) {
        try {
            // Port 0, the default, lets the OS pick a free port; that is why the real port is read
            // back from the server below.
            HttpServer server = HttpServer.create(
                    new InetSocketAddress("127.0.0.1", Integer.parseInt(config.get(app + ".api.port", "0"))), 0);
            server.createContext("/", exchange -> {
                var games = library.snapshot().all().stream().filter(playable);
                String body = switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
                    case "GET /status" -> "{\"app\":" + quote(app) + ",\"version\":" + quote(version)
                            + ",\"playing\":" + json(controls.current()) + "}";
                    case "GET /games" -> "[" + String.join(",", games.map(IntegrationApi::json).toList()) + "]";
                    // The query must be path=<the game's path> after URL decoding. A game that is
                    // unknown or not playable gives 404.
                    case "POST /play" -> games.filter(game -> ("path=" + game.path())
                            .equals(URLDecoder.decode(exchange.getRequestURI().getRawQuery() + "", UTF_8))).findFirst()
                            .map(game -> "{\"started\":" + CompletableFuture.supplyAsync(() -> controls.launch(game),
                                    SwingUtilities::invokeLater).join() + "}").orElse(null);
                    case "POST /stop" -> CompletableFuture.runAsync(controls::stop, SwingUtilities::invokeLater)
                            .thenApply(done -> "{\"stopped\":true}").join();
                    default -> null;
                };
                byte[] bytes = String.valueOf(body).getBytes(UTF_8);
                // A null body means no route or game matched. The reply is then 404, with the text
                // "null" as its body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            Files.writeString(config.home().resolve(app + "-api.url"), "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        } catch (IOException e) {
            System.err.println("[api] not started: " + e);
        }
    }

    private static String json(Game game) {
        return game == null ? "null" : "{\"system\":" + quote(game.system().id()) + ",\"name\":" + quote(game.name())
                + ",\"path\":" + quote(game.path().toString()) + "}";
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
