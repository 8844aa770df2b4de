package wiiuu.core;

import java.util.List;
import java.util.Set;

/** The achievements service's connect API. */
public final class RaConnect {

    public record Achievement(int id, String title, String description, int points, String memAddr) {}

    public record GameSet(String title, List<Achievement> achievements, Set<Integer> unlocked, String warning) {}

    private final Config config;

    public RaConnect(Config config, String userAgent) { this.config = config; }

    public boolean signedIn() { return false; }

    public String user() { return config.get("ra.user", null); }

    /** Null when signed in, else the error. */
    public String login(String user, String password) { return "Not available yet"; }
}
