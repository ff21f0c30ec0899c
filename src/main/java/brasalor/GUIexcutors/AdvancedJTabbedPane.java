package brasalor.GUIexcutors;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The main window's tab pane. Every tab gets a small close button next to its title, so the user
 * can close the tools opened from the menus.
 */
public class AdvancedJTabbedPane extends JTabbedPane {

    public AdvancedJTabbedPane() {
        setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    }

    @Override
    public void insertTab(String title, Icon icon, Component component, String tip, int index) {
        super.insertTab(title, icon, component, tip, index);
        setTabComponentAt(indexOfComponent(component), new CloseableTab(component));
    }

    /** Title label and close button; the label always shows the pane's current title. */
    private class CloseableTab extends JPanel {

        CloseableTab(Component content) {
            super(new FlowLayout(FlowLayout.LEFT, 2, 0));
            setOpaque(false);
            JLabel title = new JLabel() {
                @Override
                public String getText() {
                    int i = indexOfComponent(content);
                    return i >= 0 ? getTitleAt(i) : "";
                }
            };
            JButton close = new JButton("x");
            close.setToolTipText("Close");
            close.setMargin(new Insets(0, 3, 0, 3));
            close.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
            close.setContentAreaFilled(false);
            close.setFocusable(false);
            close.addActionListener(e -> AdvancedJTabbedPane.this.remove(content));
            add(title);
            add(close);
        }
    }
}
