/*
 * Holds a modal form shared by adding and editing. The protected constructor fills the fields from
 * an existing variable when one is given. The caller shows the dialog, then reads isConfirmed and
 * getEnvironmentVariable after setVisible returns. OK closes the dialog only when the name is not
 * blank; Cancel and closing the window leave confirmed false.
 */
package envmanager.gui;

import envmanager.model.EnvironmentVariable;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog asking for a variable's name, value and its enabled and prepend flags.
 */
public class AddVariableDialog extends JDialog {
    private final JTextField nameField = new JTextField(25);
    private final JTextField valueField = new JTextField(25);
    private final JCheckBox enabledBox = new JCheckBox("Enabled", true);
    private final JCheckBox prependBox = new JCheckBox("Prepend to the existing value (as for PATH)");
    /**
     * Set only by OK after its check passes, so a caller can tell a cancelled or closed dialog
     * from an accepted one.
     */
    private boolean confirmed;

    public AddVariableDialog(JFrame owner) {
        this(owner, "Add Variable", null);
    }

    /**
     * With initial null the fields start empty, Enabled is checked because of the checkbox's
     * default, and prepend is unchecked.
     */
    protected AddVariableDialog(Frame owner, String title, EnvironmentVariable initial) {
        super(owner, title, true);
        if (initial != null) {
            nameField.setText(initial.getName());
            valueField.setText(initial.getValue());
            enabledBox.setSelected(initial.isEnabled());
            prependBox.setSelected(initial.isPrepend());
        }
        // Zero rows and one column make the grid hold one component per row, however many are
        // added.
        JPanel form = new JPanel(new GridLayout(0, 1, 4, 4));
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        form.add(new JLabel("Name:"));
        form.add(nameField);
        form.add(new JLabel("Value:"));
        form.add(valueField);
        form.add(enabledBox);
        form.add(prependBox);

        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            // A name that is empty or only whitespace is rejected, and the dialog stays open for
            // correction.
            if (nameField.getText().trim().isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please enter a variable name.", title, JOptionPane.WARNING_MESSAGE);
                return;
            }
            confirmed = true;
            // Disposing ends the modal wait, so the caller's setVisible call returns.
            dispose();
        });
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        setLayout(new BorderLayout());
        add(form, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // Pressing Enter runs the same check as clicking OK.
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(owner);
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public EnvironmentVariable getEnvironmentVariable() {
        // The name is trimmed, just as it was checked, while the value is kept exactly as typed. A
        // new object is built on each call from whatever the fields currently hold.
        return new EnvironmentVariable(nameField.getText().trim(), valueField.getText(), enabledBox.isSelected(),
                prependBox.isSelected());
    }
}
