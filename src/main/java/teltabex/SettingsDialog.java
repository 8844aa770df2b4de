/*
 * Builds and runs a modal settings dialog with tabs for general options, cores, keyboard bindings,
 * DS online and per-system picture options. Every edit is held in widgets or local maps (the key
 * map and the three per-system picture maps) and written to Config only when Save passes all its
 * checks. Cancel, Escape or closing the window discards the edits. The caller is blocked until the
 * dialog closes, then learns whether Save completed.
 */
package teltabex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import wiiuu.core.ChoccyPicture;
import wiiuu.core.Config;
import wiiuu.core.Cores;
import wiiuu.core.DsOnline;
import wiiuu.core.GameSystem;
import wiiuu.core.Systems;
import wiiuu.engine.CoreManagerPanel;
import wiiuu.input.ChoccyKeys;
import wiiuu.ui.Ui;
import wiiuu.ui.UiTheme;

final class SettingsDialog {
    private SettingsDialog() {}

    /**
     * setVisible(true) on a modal dialog returns only after the dialog is disposed, so this call
     * blocks, and the result is true only if the Save handler ran to its end. gameRunning is used
     * only by the cores tab.
     */
    static boolean show(JFrame parent, Config config, BooleanSupplier gameRunning) {
        Ui ui = new Ui(UiTheme.light());
        JDialog dialog = new JDialog(parent, "Choccy Milk settings", true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JTabbedPane tabs = new JTabbedPane();

        JPanel general = ui.panel(new GridLayout(0, 1, 8, 8));
        general.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        JComboBox<String> theme = ui.comboBox(new String[] {"auto", "cocoa", "milk"});
        // On a non-editable combo box, setSelectedItem leaves the selection unchanged for a value
        // that is not among the items, so an unknown stored theme shows the first item, "auto".
        theme.setSelectedItem(config.get("choccy.theme", "auto"));
        JCheckBox intro = ui.checkBox("Play startup animation", config.getBool("choccy.intro", true));
        JTextField library = ui.textField(config.romBase().toString(), 30);
        JTextField bios = ui.textField(config.get("choccy.systemDir", ""), 30);
        general.add(ui.label("Theme"));
        general.add(theme);
        general.add(intro);
        general.add(ui.label("Game library folder (shared with WII-UU)"));
        general.add(folder(ui, library));
        general.add(ui.label("BIOS / system folder (blank: automatic)"));
        general.add(folder(ui, bios));
        general.add(ui.label("Game folders and BIOS changes apply to the next game."));
        tabs.addTab("General", general);

        tabs.addTab("Cores", new CoreManagerPanel(config, gameRunning));

        // Copying into a new map lets edits stay local until Save. Rows follow the iteration order
        // of the loaded map.
        Map<String, Integer> keys = new LinkedHashMap<>(ChoccyKeys.load(config));
        JPanel keyGrid = ui.panel(new GridLayout(0, 3, 8, 5));
        keyGrid.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // Kept so Restore default keys can relabel every binding button.
        Map<String, JButton> buttons = new LinkedHashMap<>();
        for (String action : keys.keySet()) {
            keyGrid.add(ui.label(action));
            JButton bind = ui.button(keyName(keys.get(action)));
            buttons.put(action, bind);
            // With traversal keys disabled, Tab and Shift+Tab reach keyPressed and can be bound
            // instead of moving focus.
            bind.setFocusTraversalKeysEnabled(false);
            // The "capture" client property marks a button that is waiting for its next key press.
            bind.addActionListener(event -> {
                bind.setText("Press a key…");
                bind.putClientProperty("capture", true);
                bind.requestFocusInWindow();
            });
            bind.addKeyListener(new KeyAdapter() {
                @Override public void keyPressed(KeyEvent event) {
                    // Without the capture flag, any key pressed while the button merely has focus
                    // would rebind the action.
                    if (!Boolean.TRUE.equals(bind.getClientProperty("capture"))) return;
                    // A consumed event skips the component's key bindings, so Enter does not press
                    // the default Save button and Escape does not close the dialog while a key is
                    // being captured.
                    event.consume();
                    // F1 is refused and capture stays on, so the next key pressed is still taken
                    // for this action.
                    if (event.getKeyCode() == KeyEvent.VK_F1) {
                        bind.setText("F1 is Settings — choose another");
                        return;
                    }
                    keys.put(action, event.getKeyCode());
                    bind.setText(keyName(event.getKeyCode()));
                    bind.putClientProperty("capture", false);
                }
            });
            bind.addFocusListener(new FocusAdapter() {
                // Leaving the button cancels capture and restores the label from the map, so a
                // "Press a key…" prompt or the F1 warning does not linger.
                @Override public void focusLost(FocusEvent event) {
                    bind.putClientProperty("capture", false);
                    bind.setText(keyName(keys.get(action)));
                }
            });
            keyGrid.add(bind);
            JButton unbind = ui.button("Unbind");
            // VK_UNDEFINED is what keyName shows as "Unbound". This does not change the capture
            // flag.
            unbind.addActionListener(event -> { keys.put(action, KeyEvent.VK_UNDEFINED); bind.setText("Unbound"); });
            keyGrid.add(unbind);
        }
        JButton reset = ui.button("Restore default keys");
        // The whole map is replaced by the defaults and every label is refreshed from it. Nothing
        // reaches Config until Save.
        reset.addActionListener(event -> {
            keys.clear();
            keys.putAll(ChoccyKeys.defaults());
            buttons.forEach((action, button) -> button.setText(keyName(keys.get(action))));
        });
        JPanel keysPanel = ui.panel(new BorderLayout(8, 8));
        keysPanel.add(ui.label("Click an assignment, then press a key. F1 always opens Settings."), BorderLayout.NORTH);
        keysPanel.add(ui.scrollPane(keyGrid), BorderLayout.CENTER);
        keysPanel.add(reset, BorderLayout.SOUTH);
        tabs.addTab("Keyboard", keysPanel);

        JPanel dsPanel = ui.panel(new GridLayout(0, 1, 8, 8));
        dsPanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        JCheckBox dsOnline = ui.checkBox(
            "Enable DS online (WFC replacement services)",
            DsOnline.enabled(config));
        JTextField dsDns = ui.textField(DsOnline.dns(config), 25);
        JTextField dsUsername = ui.textField(DsOnline.username(config), 12);
        JCheckBox dsUniqueMac = ui.checkBox(
            "Derive DS MAC from this profile name",
            config.getBool("choccy.nds.online.uniqueMac", false));
        dsPanel.add(dsOnline);
        dsPanel.add(ui.label("DNS override (IPv4; blank uses the melonDS DS core's default service)"));
        dsPanel.add(dsDns);
        dsPanel.add(ui.label("DS profile name (1–10 letters, digits, _ or -)"));
        dsPanel.add(dsUsername);
        dsPanel.add(dsUniqueMac);
        dsPanel.add(ui.label("Changing the MAC/profile may affect existing online profiles and Pokémon saves."));
        dsPanel.add(ui.label("Uses melonDS DS indirect networking. Restart the game after changes."));
        dsPanel.add(ui.label("In the game's WFC setup, connect to melonAP, then use its online/friend-code menu."));
        dsPanel.add(ui.label("Game/server compatibility and SSL patches depend on the replacement service."));
        dsPanel.add(ui.label("These settings are shared with WII-UU. Local wireless / Download Play is separate."));
        tabs.addTab("DS online", dsPanel);

        JPanel picture = ui.panel(new BorderLayout());
        // Only systems for which Cores::has is true are offered. The maps below are filled for
        // every system in Systems.ALL, so Save writes picture settings for systems that never
        // appear here as well.
        JComboBox<GameSystem> system = ui.comboBox(Systems.ALL.stream()
            .filter(Cores::has).toArray(GameSystem[]::new));
        // Lists each system by name() rather than by its toString.
        system.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(
                    JList<?> list, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(
                    list, value instanceof GameSystem s ? s.name() : value, index, selected, focus);
            }
        });
        // Per-system choices are kept by id here, so switching the selected system does not lose
        // unsaved edits.
        Map<String, String> upscaleBySystem = new HashMap<>();
        Map<String, Boolean> widescreenBySystem = new HashMap<>();
        Map<String, Boolean> blendBySystem = new HashMap<>();
        for (GameSystem gameSystem : Systems.ALL) {
            upscaleBySystem.put(gameSystem.id(), ChoccyPicture.upscale(config, gameSystem.id()));
            widescreenBySystem.put(gameSystem.id(), ChoccyPicture.widescreen(config, gameSystem.id()));
            blendBySystem.put(gameSystem.id(), ChoccyPicture.blend(config, gameSystem.id()));
        }
        JPanel upscalePanel = ui.panel(new GridLayout(0, 1, 8, 8));
        // Rebuilds the picture controls for the selected system on each call. Each listener
        // captures that system, so it writes only to that system's entries. If no system is
        // offered, the selection is null and the panel stays empty.
        Runnable refreshPicture = () -> {
            GameSystem selected = (GameSystem) system.getSelectedItem();
            if (selected == null) return;
            upscalePanel.removeAll();
            List<String[]> upscalers = ChoccyPicture.upscalers(selected.id());
            // Each upscaler entry holds the stored value at index 0 and the shown label at index
            // 1.
            JComboBox<String> upscale = ui.comboBox(upscalers.stream().map(value -> value[1]).toArray(String[]::new));
            // Example: if the stored value equals the value of entry 2, index 2 is selected. If no
            // entry matches, the combo keeps its first item while the map keeps the old value
            // until the user picks one.
            for (int i = 0; i < upscalers.size(); i++) {
                if (upscalers.get(i)[0].equals(upscaleBySystem.get(selected.id()))) upscale.setSelectedIndex(i);
            }
            // The listener is added after the selection loop, so the initial setSelectedIndex
            // calls do not write to the map.
            upscale.addActionListener(event -> upscaleBySystem.put(selected.id(), upscalers.get(upscale.getSelectedIndex())[0]));
            JCheckBox widescreen = ui.checkBox(
                ChoccyPicture.n64OpenGlAvailable(selected.id()) ? "Widescreen (GLideN64)" : "Widescreen",
                widescreenBySystem.get(selected.id()));
            widescreen.addActionListener(event -> widescreenBySystem.put(selected.id(), widescreen.isSelected()));
            JCheckBox blend = ui.checkBox("Blend frames", blendBySystem.get(selected.id()));
            blend.addActionListener(event -> blendBySystem.put(selected.id(), blend.isSelected()));
            upscalePanel.add(ui.label("Upscaling"));
            upscalePanel.add(upscale);
            upscalePanel.add(widescreen);
            upscalePanel.add(blend);
            upscalePanel.add(ui.label("Core rendering changes take effect on the next game."));
            // Needed after removeAll and add on a container that may already be showing, or the
            // old controls stay on screen.
            upscalePanel.revalidate();
            upscalePanel.repaint();
        };
        system.addActionListener(event -> refreshPicture.run());
        // Fills the panel for the first offered system before the dialog appears.
        refreshPicture.run();
        picture.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        picture.add(system, BorderLayout.NORTH);
        picture.add(upscalePanel, BorderLayout.CENTER);
        tabs.addTab("Picture", picture);

        // A one-element array lets the Save lambda set a result that show reads after the dialog
        // closes.
        boolean[] saved = {false};
        JButton save = ui.primaryButton("Save");
        JButton cancel = ui.button("Cancel");
        save.addActionListener(event -> {
            try {
                // All checks run before any config.set, so a failed check leaves Config untouched.
                // The dialog stays open and shows the exception's message. Only
                // IllegalArgumentException is caught here.
                ChoccyKeys.validate(keys);
                if (!DsOnline.validDns(dsDns.getText().trim())) {
                    throw new IllegalArgumentException("DS DNS must be an IPv4 address, or blank");
                }
                if (!DsOnline.validName(dsUsername.getText().trim())) {
                    throw new IllegalArgumentException("DS profile name needs 1–10 letters, digits, _ or -");
                }
                // Path.of throws InvalidPathException, a subclass of IllegalArgumentException, for
                // text it cannot parse, so that message is shown too. The same applies to the BIOS
                // path below.
                Path folderPath = Path.of(library.getText().trim());
                // A folder that does not exist yet is accepted. Only blank text or an existing
                // non-directory is rejected. Example: a missing "/tmp/games" passes, but an
                // existing file "/tmp/list.txt" fails.
                if (library.getText().isBlank() || (Files.exists(folderPath) && !Files.isDirectory(folderPath))) {
                    throw new IllegalArgumentException("Choose a game library folder");
                }
                // A non-blank BIOS entry must already exist as a directory.
                if (!bios.getText().isBlank() && !Files.isDirectory(Path.of(bios.getText().trim()))) {
                    throw new IllegalArgumentException("Choose an existing BIOS folder, or leave it blank");
                }
                config.set("roms.base", folderPath.toString());
                // A blank entry is passed as null, matching the "blank: automatic" label.
                config.set("choccy.systemDir", bios.getText().isBlank() ? null : bios.getText().trim());
                config.set("choccy.theme", (String) theme.getSelectedItem());
                config.set("choccy.intro", Boolean.toString(intro.isSelected()));
                config.set("choccy.nds.online", Boolean.toString(dsOnline.isSelected()));
                config.set("choccy.nds.dns", dsDns.getText().trim());
                config.set("choccy.nds.username", dsUsername.getText().trim());
                config.set("choccy.nds.online.uniqueMac", Boolean.toString(dsUniqueMac.isSelected()));
                // Writes every system held in the maps, not only the systems the user changed.
                upscaleBySystem.forEach((id, preset) -> config.set("choccy." + id + ".upscale", preset));
                widescreenBySystem.forEach((id, enabled) -> config.set("choccy." + id + ".widescreen", Boolean.toString(enabled)));
                blendBySystem.forEach((id, enabled) -> config.set("choccy." + id + ".blend", Boolean.toString(enabled)));
                ChoccyKeys.save(config, keys);
                // Set before dispose, so the value read after setVisible returns is already true.
                saved[0] = true;
                dialog.dispose();
            } catch (IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Settings", JOptionPane.ERROR_MESSAGE);
            }
        });
        // Closes without writing anything, so show returns false.
        cancel.addActionListener(event -> dialog.dispose());
        JPanel footer = ui.panel(new FlowLayout(FlowLayout.RIGHT));
        footer.add(ui.label("A running game continues while Settings is open."));
        footer.add(cancel);
        footer.add(save);

        dialog.add(tabs, BorderLayout.CENTER);
        dialog.add(footer, BorderLayout.SOUTH);
        dialog.setMinimumSize(new Dimension(800, 540));
        dialog.setSize(880, 620);
        dialog.setLocationRelativeTo(parent);
        // Enter presses Save through the root pane, except while a binding button is capturing and
        // consumes the key.
        dialog.getRootPane().setDefaultButton(save);
        // Escape closes the dialog as Cancel does, discarding all edits.
        dialog.getRootPane().registerKeyboardAction(event -> dialog.dispose(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setVisible(true);
        return saved[0];
    }

    /**
     * VK_UNDEFINED marks an unbound action. Any other code uses the platform key text, for example
     * VK_A gives "A".
     */
    private static String keyName(int code) {
        return code == KeyEvent.VK_UNDEFINED ? "Unbound" : KeyEvent.getKeyText(code);
    }

    /**
     * Pairs a text field with a Browse button whose chooser offers only directories. An approved
     * choice overwrites the field, and a cancelled one leaves it as it was. The folder is checked
     * only when Save runs.
     */
    private static JPanel folder(Ui ui, JTextField field) {
        JPanel row = ui.panel(new BorderLayout(8, 0));
        JButton browse = ui.button("Browse…");
        browse.addActionListener(event -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(row) == JFileChooser.APPROVE_OPTION) {
                field.setText(chooser.getSelectedFile().toString());
            }
        });
        row.add(field, BorderLayout.CENTER);
        row.add(browse, BorderLayout.EAST);
        return row;
    }
}
