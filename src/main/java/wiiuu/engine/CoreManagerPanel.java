package wiiuu.engine;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import wiiuu.core.Config;
import wiiuu.core.Cores;
import wiiuu.core.GameSystem;
import wiiuu.core.Systems;
import wiiuu.ui.Ui;
import wiiuu.ui.UiTheme;

/** The settings dialog's Cores tab: each console's core, where it is, Download and Remove. */
public final class CoreManagerPanel extends JPanel {
    private final Config config;
    private final Cores cores;

    public CoreManagerPanel(Config config, BooleanSupplier gameRunning) {
        super(new GridBagLayout());
        this.config = config;
        cores = new Cores(config);
        Ui ui = new Ui(UiTheme.light());
        setBackground(UiTheme.light().background());
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 6, 4, 6);
        c.anchor = GridBagConstraints.WEST;
        for (GameSystem system : Systems.ALL) {
            if (!Cores.has(system)) continue;
            JLabel where = ui.label("");
            JButton download = ui.button("Download");
            JButton remove = ui.button("Remove");
            show(system, where, remove);
            download.addActionListener(e -> {
                download.setEnabled(false);
                where.setText("Downloading " + Cores.firstCore(system) + "\u2026");
                cores.download(system, failure -> SwingUtilities.invokeLater(() -> {
                    download.setEnabled(true);
                    show(system, where, remove);
                    if (failure != null) where.setText("Couldn't download " + Cores.firstCore(system) + ": " + failure);
                }));
            });
            remove.addActionListener(e -> {
                if (gameRunning.getAsBoolean()) {
                    JOptionPane.showMessageDialog(this, "A game is running: quit it before removing a core.");
                    return;
                }
                try {
                    Files.deleteIfExists(cores.installed(system));
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, "Couldn't remove the core: " + ex.getMessage());
                }
                show(system, where, remove);
            });
            c.gridy++;
            c.weightx = 0;
            add(ui.label(system.name()), c);
            c.weightx = 1;
            add(where, c);
            c.weightx = 0;
            add(download, c);
            add(remove, c);
        }
        c.gridy++;
        c.weighty = 1;
        c.gridwidth = 4;
        c.anchor = GridBagConstraints.NORTHWEST;
        add(ui.label("Downloaded cores go to " + config.home().resolve("cores") + " and are used first."), c);
    }

    /** Puts the core that would run and where it is in the row; Remove only for a downloaded copy. */
    private void show(GameSystem system, JLabel where, JButton remove) {
        Path core = cores.installed(system);
        boolean downloaded = core != null && core.startsWith(config.home().resolve("cores"));
        where.setText(core == null ? Cores.firstCore(system) + ": not installed"
                : core.getFileName().toString().replaceFirst("_libretro\\..*", "")
                        + (downloaded ? ": downloaded (HOME/cores)" : ": the system's, in " + core.getParent()));
        remove.setEnabled(downloaded);
    }
}
