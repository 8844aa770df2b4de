package wiiuu.core;

/** Achievements for a running game. */
public final class ChoccyCheevos {
    private ChoccyCheevos() {}

    public interface Events {
        void found(RaConnect.GameSet set);

        void unlocked(RaConnect.Achievement achievement, int earned, int total, String warning);
    }

    public static void start(RaConnect ra, Choccy.Session session, Game game, Events events) {}
}
