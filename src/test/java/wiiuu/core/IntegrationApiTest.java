/*
 * Checks the HTTP integration API end to end, with one NES ROM in a temporary home. The ROM is
 * scanned into a Library, the API is started with this test class as its controls, and each
 * endpoint's status code and body are compared as one string. The current field records what the
 * API launched or stopped, so play and stop can be observed without a real emulator.
 */
package wiiuu.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntegrationApiTest implements IntegrationApi.Controls {
    Game current;

    public Game current() { return current; }
    public boolean launch(Game game) { current = game; return true; }
    public void stop() { current = null; }

    @Test void listsPlaysAndStops(@TempDir Path home) throws Exception {
        Path rom = Files.write(Files.createDirectories(home.resolve("user/roms/nes")).resolve("A.nes"), new byte[1]);
        Library library = new Library(new Config(home));
        var scanned = new CompletableFuture<>();
        library.addListener(scanned::complete);
        library.rescanAsync();
        // Blocks until the listener fires, so the library already holds A.nes when the API first
        // lists games.
        scanned.get();
        IntegrationApi.start(new Config(home), "test", "9", library, game -> true, this);
        // The API writes its base URL to "<app>-api.url" under home, here "test-api.url"; reading
        // it avoids guessing the port.
        String url = Files.readString(home.resolve("test-api.url"));
        String game = "{\"system\":\"nes\",\"name\":\"A\",\"path\":\"" + rom + "\"}";
        assertEquals("200 [" + game + "]", call(url + "games", "GET"));
        // A path that is not in the library gives 404 with the body "null".
        assertEquals("404 null", call(url + "play?path=/B.nes", "POST"));
        assertEquals("200 {\"started\":true}", call(url + "play?path=" + rom, "POST"));
        assertEquals("200 {\"app\":\"test\",\"version\":\"9\",\"playing\":" + game + "}", call(url + "status", "GET"));
        // Appending current to the response checks that stop() cleared the launched game.
        assertEquals("200 {\"stopped\":true}null", call(url + "stop", "POST") + current);
    }

    static String call(String url, String method) throws Exception {
        var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), BodyHandlers.ofString());
        return response.statusCode() + " " + response.body();
    }
}
