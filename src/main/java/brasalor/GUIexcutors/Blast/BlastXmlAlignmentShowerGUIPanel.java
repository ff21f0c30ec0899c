/*
 * Opens alignment windows for a BLAST XML file. start checks the file, then reads it one Iteration
 * (query) at a time with BlastXmlReader. For each query it configures a new
 * BlastAlignmentShowerGUI with the hit and HSP limits and calls showOneAlignment. The reader is
 * closed in finally, and errors from reading or closing are reported through
 * BackgroundTask.showError. The reading runs directly in the button's action listener, so the
 * Swing event thread does this work.
 */
package brasalor.GUIexcutors.Blast;

import GUIbeans.BackgroundTask;
import GUIbeans.FileInputPanel;
import GUIbeans.FormPanel;

import brasalor.bioIO.BlastXml.BlastXmlReader;
import brasalor.bioIO.BlastXml.Iteration;
import brasalor.bioIO.BlastXml.ShowAlignment.BlastAlignmentShowerGUI;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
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
    /**
     * At least 1, so every window has a hit to show.
     */
    final JSpinner hitNumSpinner = new JSpinner(new SpinnerNumberModel(3, 1, 10000, 1));
    /**
     * 0 is allowed here because the label defines it as no limit on HSPs per hit.
     */
    final JSpinner hspNumSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 10000, 1));
    final JButton startButton = new JButton("Start");

    public BlastXmlAlignmentShowerGUIPanel() {
        super(new BorderLayout());
        FormPanel form = new FormPanel();
        form.addRow("BLAST XML file (-outfmt 5):", blastXmlPanel);
        form.addRow("Hits shown per query:", hitNumSpinner);
        form.addRow("HSPs shown per hit (0 = all):", hspNumSpinner);
        form.addRow("", startButton);
        add(form, BorderLayout.NORTH);
        startButton.addActionListener(e -> start());
    }

    private void start() {
        File xml = blastXmlPanel.fetchInputFile();
        if (xml == null || !xml.isFile()) {
            JOptionPane.showMessageDialog(this, "Please set a BLAST XML file.");
            return;
        }
        BlastXmlReader bxr = new BlastXmlReader();
        try {
            bxr.setTargetFile(xml);
            Iteration ita;
            // getNextIteration returns null after the last query; each query gets its own window,
            // so a file with ten queries opens ten.
            while ((ita = bxr.getNextIteration()) != null) {
                BlastAlignmentShowerGUI bas = new BlastAlignmentShowerGUI();
                bas.setIta(ita);
                // Spinner values are read once per query; they cannot change during the loop,
                // since it runs on the event thread.
                bas.setShowHitNum((Integer) hitNumSpinner.getValue());
                bas.setShowHspNumPerHit((Integer) hspNumSpinner.getValue());
                bas.showOneAlignment();
            }
        } catch (Exception ex) {
            BackgroundTask.showError(this, ex);
        } finally {
            // Closing runs even after a read error, and a failure to close is reported as a
            // separate error dialog.
            try {
                bxr.close();
            } catch (Exception ex) {
                BackgroundTask.showError(this, ex);
            }
        }
    }
}
