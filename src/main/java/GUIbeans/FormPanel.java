package GUIbeans;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The form of a tool panel: one row per setting, its label on the left and its field on the
 * right. Path choosers and other panels stretch across the row; other fields keep their size.
 */
public class FormPanel extends JPanel {

    private int rows;

    public FormPanel() {
        super(new GridBagLayout());
    }

    /** Adds the label and field as the next row. */
    public void addRow(String label, Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 8, 4, 8);
        c.gridy = rows++;
        c.anchor = GridBagConstraints.WEST;
        add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = field instanceof JPanel ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        add(field, c);
    }

    /** Adds the label, and the field with a button (e.g. a chooser) after it, as the next row. */
    public void addRow(String label, Component field, JButton button) {
        JPanel line = new JPanel(new BorderLayout(3, 0));
        line.add(field);
        line.add(button, BorderLayout.EAST);
        addRow(label, line);
    }
}
