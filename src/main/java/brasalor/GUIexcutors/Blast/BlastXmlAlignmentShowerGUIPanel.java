package brasalor.GUIexcutors.Blast;

import GUIbeans.FileInputPanel;

import brasalor.bioIO.BlastXml.BlastXmlReader;
import brasalor.bioIO.BlastXml.Iteration;
import brasalor.bioIO.BlastXml.ShowAlignment.BlastAlignmentShowerGUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Alignment view of a BLAST XML file: for each query, one window per top hit
 * ({@link BlastAlignmentShowerGUI}) with its HSPs drawn between query and subject; a click on an
 * HSP shows its alignment text.
 */
public class BlastXmlAlignmentShowerGUIPanel extends JPanel {

    final FileInputPanel blastXmlPanel = new FileInputPanel();
    final JSpinner hitNumSpinner = new JSpinner(new SpinnerNumberModel(3, 1, 10000, 1));
    final JSpinner hspNumSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 10000, 1));
    final JButton startButton = new JButton("Start");

    public BlastXmlAlignmentShowerGUIPanel() {
        super(new BorderLayout());
        JPanel form = new JPanel(new GridBagLayout());
        int y = 0;
        addRow(form, y++, "BLAST XML file (-outfmt 5):", blastXmlPanel);
        addRow(form, y++, "Hits shown per query:", hitNumSpinner);
        addRow(form, y++, "HSPs shown per hit (0 = all):", hspNumSpinner);
        addRow(form, y, "", startButton);
        add(form, BorderLayout.NORTH);
        startButton.addActionListener(e -> start());
    }

    private static void addRow(JPanel form, int y, String label, Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 8, 4, 8);
        c.gridy = y;
        c.anchor = GridBagConstraints.WEST;
        form.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = field instanceof JPanel ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        form.add(field, c);
    }

    private void start() {
        File xml = blastXmlPanel.fetchInputFile();
        if (xml == null || !xml.isFile()) {
            JOptionPane.showMessageDialog(this, "Please set a BLAST XML file.");
            return;
        }
        try {
            BlastXmlReader bxr = new BlastXmlReader();
            bxr.setTargetFile(xml);
            Iteration ita;
            while ((ita = bxr.getNextIteration()) != null) {
                BlastAlignmentShowerGUI bas = new BlastAlignmentShowerGUI();
                bas.setIta(ita);
                bas.setShowHitNum((Integer) hitNumSpinner.getValue());
                bas.setShowHspNumPerHit((Integer) hspNumSpinner.getValue());
                bas.showOneAlignment();
            }
        } catch (Exception ex) {
            Logger.getLogger(BlastXmlAlignmentShowerGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage());
        }
    }
}
