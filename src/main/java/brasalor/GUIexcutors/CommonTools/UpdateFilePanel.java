/*
 * Lets the user pick a replacement program jar and passes it to the TBtools main instance. update
 * checks that the chosen path is an existing file whose name ends in .jar, then asks for
 * confirmation. Only then does it call TBtools.getInstance().update, and any exception from that
 * call is shown in a dialog.
 */
package brasalor.GUIexcutors.CommonTools;

import GUIbeans.FileInputPanel;

import brasalor.GUIexcutors.TBtools;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Manual update: pick a new program jar and hand it to the main window, which puts it in place of
 * the running jar and restarts.
 */
public class UpdateFilePanel extends JPanel {

    private final FileInputPanel jarPanel = new FileInputPanel();
    private final JButton updateButton = new JButton("Update");

    public UpdateFilePanel() {
        super(new BorderLayout(8, 8));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(new JLabel("Choose the new TBtools jar file:"), BorderLayout.NORTH);
        add(jarPanel, BorderLayout.CENTER);
        add(updateButton, BorderLayout.SOUTH);
        updateButton.addActionListener(e -> update());
    }

    private void update() {
        File jar = jarPanel.fetchInputFile();
        // The extension check ignores case, so "NEW.JAR" is accepted.
        if (jar == null || !jar.isFile() || !jar.getName().toLowerCase().endsWith(".jar")) {
            JOptionPane.showMessageDialog(this, "Please choose a valid .jar file.");
            return;
        }
        // Closing the dialog or answering No both return here, so nothing is replaced without an
        // explicit Yes.
        if (JOptionPane.showConfirmDialog(this, "Update TBtools with " + jar.getName() + " and restart?", "Manual Update",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // Any exception thrown by the update is caught and its message shown, so a failed
            // update leaves the panel usable.
            TBtools.getInstance().update(jar);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Update failed: " + ex.getMessage());
        }
    }
}
