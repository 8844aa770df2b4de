/*
 * Builds one four-column row (name, location, Download, Remove) for each console that Cores has
 * cores for. Each row's show action asks installed() again, reading the disk, and refreshes its
 * label and Remove button. show runs at start, after each download finishes and after each remove.
 */
package wiiuu.engine;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import wiiuu.core.Config;
import wiiuu.core.Cores;
import wiiuu.core.GameSystem;
import wiiuu.core.Systems;
import wiiuu.ui.Ui;
import wiiuu.ui.UiTheme;

/** The settings dialog's Cores tab: each console's core, where it is, Download and Remove. */
public final class CoreManagerPanel extends JPanel {
    public CoreManagerPanel(Config config, BooleanSupplier gameRunning) {
        super(new BorderLayout());
        Cores cores = new Cores(config);
        Ui ui = new Ui(UiTheme.light());
        setBackground(UiTheme.light().background());
        JPanel rows = ui.panel(new GridLayout(0, 4, 8, 6));
        rows.setBorder(new EmptyBorder(12, 12, 12, 12));
        add(rows, BorderLayout.NORTH);
        for (GameSystem system : Systems.ALL) {
            if (!Cores.has(system)) continue;
            JLabel where = ui.label("");
            JButton download = ui.button("Download");
            JButton remove = ui.button("Remove");
            Runnable show = () -> {
                Path core = cores.installed(system);
                // Only a core under HOME/cores counts as downloaded. A core from the system's
                // libretro folders is shown, but it can't be removed here.
                boolean downloaded = core != null && core.startsWith(config.home().resolve("cores"));
                where.setText(core == null ? Cores.TABLE.get(system.id()).get(0) + ": not installed" : core.getFileName().toString().replaceFirst("_libretro\\..*", "")
                        + (downloaded ? " (HOME/cores)" : " (the system's)"));
                remove.setEnabled(downloaded);
            };
            show.run();
            download.addActionListener(e -> {
                where.setText("Downloading\u2026");
                // The callback runs on the download thread, so the refresh and any error dialog
                // are moved to the Swing event thread.
                cores.download(system, failure -> SwingUtilities.invokeLater(() -> {
                    show.run();
                    if (failure != null) JOptionPane.showMessageDialog(this, "Couldn't download it: " + failure);
                }));
            });
            remove.addActionListener(e -> {
                try {
                    // Removing is refused while gameRunning reports a game, and the reason goes to
                    // the dialog below.
                    if (gameRunning.getAsBoolean()) throw new Exception("a game is running: quit it first");
                    // After the delete, installed() may find the console's next core or a copy in
                    // the system folders, and show then displays that one.
                    Files.deleteIfExists(cores.installed(system));
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, "Can't remove it: " + ex.getMessage());
                }
                // Runs even after a failure, so the row always matches the disk.
                show.run();
            });
            rows.add(ui.label(system.name()));
            rows.add(where);
            rows.add(download);
            rows.add(remove);
        }
    }
}
