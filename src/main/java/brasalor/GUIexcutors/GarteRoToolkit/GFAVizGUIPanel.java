/*
 * Reads the layout parameters for a GFA graph view from four spinners and runs the work through
 * BackgroundTask.run. GFAGraphLayoutSplit4.process turns the file and parameters into a
 * NetworkInfo. VizGFA.visualize then draws it at the same width and height, and JIGUtils.quickShow
 * receives the drawing.
 */
package brasalor.GUIexcutors.GarteRoToolkit;

import GUIbeans.BackgroundTask;
import GUIbeans.FileInputPanel;
import GUIbeans.FormPanel;

import brasalor.bioDoer.GarteRoToolkit.Network.GFAGraphLayoutSplit4;
import brasalor.bioDoer.GarteRoToolkit.Network.NetworkInfo;
import brasalor.bioDoer.GarteRoToolkit.Network.VizGFA;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import gartero.OtherTools.JIGUtils;

/**
 * GFA assembly graph view: segments cut into pieces and laid out per connected component
 * ({@link GFAGraphLayoutSplit4}), drawn by {@link VizGFA} in a graph window with a save button.
 */
public class GFAVizGUIPanel extends JPanel {

    final FileInputPanel gfaPanel = new FileInputPanel();
    /**
     * Bases per node: default 3000, at least 1, step 100.
     */
    final JSpinner segmentLengthSpinner = new JSpinner(new SpinnerNumberModel(3000, 1, 100000000, 100));
    final JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(800, 100, 100000, 100));
    final JSpinner heightSpinner = new JSpinner(new SpinnerNumberModel(1200, 100, 100000, 100));
    final JSpinner spacingSpinner = new JSpinner(new SpinnerNumberModel(500, 0, 100000, 50));
    final JButton startButton = new JButton("Start");

    public GFAVizGUIPanel() {
        super(new BorderLayout());
        FormPanel form = new FormPanel();
        form.addRow("GFA file:", gfaPanel);
        form.addRow("Segment length (bp per node):", segmentLengthSpinner);
        form.addRow("Width:", widthSpinner);
        form.addRow("Height:", heightSpinner);
        form.addRow("Spacing between components:", spacingSpinner);
        form.addRow("", startButton);
        add(form, BorderLayout.NORTH);
        startButton.addActionListener(e -> start());
    }

    /**
     * Returns with a message when the GFA file is unset or not a regular file.
     */
    private void start() {
        File gfa = gfaPanel.fetchInputFile();
        if (gfa == null || !gfa.isFile()) {
            JOptionPane.showMessageDialog(this, "Please set a GFA file.");
            return;
        }
        // The values are read before the task starts, so the task works on fixed values.
        // SpinnerNumberModel built from int arguments holds Integer values, so these casts match.
        // Spacing is read through Number because the layout takes a double.
        int segmentLength = (Integer) segmentLengthSpinner.getValue();
        int width = (Integer) widthSpinner.getValue();
        int height = (Integer) heightSpinner.getValue();
        double spacing = ((Number) spacingSpinner.getValue()).doubleValue();
        // The same width and height go both to the layout call and to the drawing call.
        BackgroundTask.run(this, startButton, null, () -> {
            NetworkInfo ni = GFAGraphLayoutSplit4.process(gfa, segmentLength, width, height, spacing);
            return VizGFA.visualize(ni, width, height);
        }, graph -> JIGUtils.quickShow(graph));
    }
}
