package wiiuu.core;

import java.nio.file.Path;
import java.util.List;

/** A game in the library; files holds a multi-file game's other files. */
public record Game(GameSystem system, String name, Path path, List<Path> files) {}
