/*
 * A console's description, matched against file names by their last extension.
 */
package wiiuu.core;

import java.awt.Color;
import java.util.List;
import java.util.Locale;

/** A console: its folder name (id), names, colour and the file extensions it plays. */
public record GameSystem(String id, String name, String shortName, Color color, List<String> extensions) {

    /** Whether the file's last extension, in any case, is one of this console's. */
    public boolean matches(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // For example, "Mario.Z64" gives "z64". A name with no dot never matches.
        return dot >= 0 && extensions.contains(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
