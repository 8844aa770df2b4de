/*
 * Builds Swing widgets already dressed in one UiTheme: each factory creates the widget and passes
 * it through styled for font, text colour and background, primaryButton then swaps in the accent
 * colours, and scrollPane also colours its viewport.
 */
package wiiuu.ui;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/** Factories for plain Swing widgets in a theme. */
public final class Ui {
    private final UiTheme theme;

    public Ui(UiTheme theme) { this.theme = theme; }

    /**
     * Returning the same type lets each factory hand back the concrete widget unchanged.
     */
    private <C extends JComponent> C styled(C c) {
        c.setFont(theme.font());
        c.setForeground(theme.text());
        c.setBackground(theme.background());
        return c;
    }

    public JPanel panel(LayoutManager layout) { return styled(new JPanel(layout)); }

    public <T> JComboBox<T> comboBox(T[] items) { return styled(new JComboBox<>(items)); }

    public JCheckBox checkBox(String text, boolean selected) { return styled(new JCheckBox(text, selected)); }

    public JTextField textField(String text, int columns) { return styled(new JTextField(text, columns)); }

    public JLabel label(String text) { return styled(new JLabel(text)); }

    public JButton button(String text) { return styled(new JButton(text)); }

    /**
     * The accent colours are set after button has styled it, so they replace the plain colours.
     */
    public JButton primaryButton(String text) {
        JButton b = button(text);
        b.setBackground(theme.accent());
        b.setForeground(theme.accentText());
        return b;
    }

    public JScrollPane scrollPane(Component view) {
        JScrollPane pane = styled(new JScrollPane(view));
        // The viewport fills the area behind the view, which the pane's own background does not
        // reach.
        pane.getViewport().setBackground(theme.background());
        return pane;
    }
}
