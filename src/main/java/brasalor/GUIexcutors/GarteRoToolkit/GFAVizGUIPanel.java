package brasalor.GUIexcutors.GarteRoToolkit;

import GUIbeans.FileInputPanel;

import brasalor.bioDoer.GarteRoToolkit.Network.GFAGraphLayoutSplit4;
import brasalor.bioDoer.GarteRoToolkit.Network.NetworkInfo;
import brasalor.bioDoer.GarteRoToolkit.Network.VizGFA;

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
import javax.swing.SwingWorker;

import gartero.OtherTools.JIGUtils;
import gartero.engine.JIGSubPanel;

/**
 * GFA assembly graph view: segments cut into pieces and laid out per connected component
 * ({@link GFAGraphLayoutSplit4}), drawn by {@link VizGFA} in a graph window with a save button.
 */
public class GFAVizGUIPanel extends JPanel {

    final FileInputPanel gfaPanel = new FileInputPanel();
    final JSpinner segmentLengthSpinner = new JSpinner(new SpinnerNumberModel(3000, 1, 100000000, 100));
    final JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(800, 100, 100000, 100));
    final JSpinner heightSpinner = new JSpinner(new SpinnerNumberModel(1200, 100, 100000, 100));
    final JSpinner spacingSpinner = new JSpinner(new SpinnerNumberModel(500, 0, 100000, 50));
    final JButton startButton = new JButton("Start");

    public GFAVizGUIPanel() {
        super(new BorderLayout());
        JPanel form = new JPanel(new GridBagLayout());
        int y = 0;
        addRow(form, y++, "GFA file:", gfaPanel);
        addRow(form, y++, "Segment length (bp per node):", segmentLengthSpinner);
        addRow(form, y++, "Width:", widthSpinner);
        addRow(form, y++, "Height:", heightSpinner);
        addRow(form, y++, "Spacing between components:", spacingSpinner);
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
        File gfa = gfaPanel.fetchInputFile();
        if (gfa == null || !gfa.isFile()) {
            JOptionPane.showMessageDialog(this, "Please set a GFA file.");
            return;
        }
        int segmentLength = (Integer) segmentLengthSpinner.getValue();
        int width = (Integer) widthSpinner.getValue();
        int height = (Integer) heightSpinner.getValue();
        double spacing = ((Number) spacingSpinner.getValue()).doubleValue();
        startButton.setEnabled(false);
        new SwingWorker<JIGSubPanel, Void>() {
            @Override
            protected JIGSubPanel doInBackground() throws Exception {
                NetworkInfo ni = GFAGraphLayoutSplit4.process(gfa, segmentLength, width, height, spacing);
                return VizGFA.visualize(ni, width, height);
            }

            @Override
            protected void done() {
                startButton.setEnabled(true);
                try {
                    JIGUtils.quickShow(get());
                } catch (Exception ex) {
                    Logger.getLogger(GFAVizGUIPanel.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(GFAVizGUIPanel.this, "Error: " + ex.getMessage());
                }
            }
        }.execute();
    }
}
