package wiiuu.core;

import java.util.function.Predicate;

/** A loopback HTTP API for other programs that share HOME. */
public final class IntegrationApi {
    private IntegrationApi() {}

    public interface Controls {
        Game current();

        boolean launch(Game game);

        void stop();
    }

    public static void start(Config config, String app, String version, Library library, Predicate<Game> playable,
            Controls controls) {}
}
