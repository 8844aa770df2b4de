package wiiuu.engine;

import java.util.function.BooleanSupplier;

import javax.swing.JPanel;

import wiiuu.core.Config;

/** The settings dialog's Cores tab. */
public final class CoreManagerPanel extends JPanel {
    public CoreManagerPanel(Config config, BooleanSupplier gameRunning) {}
}
