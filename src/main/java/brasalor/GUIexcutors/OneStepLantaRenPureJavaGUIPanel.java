/*
 * Collects two genomes with their annotations, a work folder and a thread count. It configures
 * OneStepLantaRenPureJava and runs its process through BackgroundTask.run, which also receives the
 * status label. On finishing, the label names the work folder. If the box was ticked at start,
 * OneStepMCScanDemoMain.showMultipleSpeciesSynteny draws the plot from the work folder and the two
 * genome files.
 */
package brasalor.GUIexcutors;

import GUIbeans.BackgroundTask;
import GUIbeans.DirectorySelectPanel;
import GUIbeans.FileInputPanel;
import GUIbeans.FormPanel;

import brasalor.bioIO.BioSoftPipeServer.OneStepLantaRenPureJava;
import brasalor.bioIO.BioSoftPipeServer.OneStepMCScanDemoMain;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Synteny of two genomes in one step ({@link OneStepLantaRenPureJava}): gene models, protein
 * search and collinearity, with the result files in the work folder and, if chosen, the synteny
 * plot of the two genomes.
 */
public class OneStepLantaRenPureJavaGUIPanel extends JPanel {

    final FileInputPanel genome1Panel = new FileInputPanel();
    final FileInputPanel gxf1Panel = new FileInputPanel();
    final FileInputPanel genome2Panel = new FileInputPanel();
    final FileInputPanel gxf2Panel = new FileInputPanel();
    final DirectorySelectPanel wkDirPanel = new DirectorySelectPanel();
    /**
     * The default is half the available processors but at least 2. For example, 8 processors give
     * 4, and 2 or 1 processors give 2. The allowed range is 1 to 1024.
     */
    final JSpinner threadSpinner = new JSpinner(new SpinnerNumberModel(
            Math.max(2, Runtime.getRuntime().availableProcessors() / 2), 1, 1024, 1));
    final JCheckBox showPlotBox = new JCheckBox("Show the synteny plot when done", true);
    final JButton startButton = new JButton("Start");
    final JLabel statusLabel = new JLabel(" ");

    public OneStepLantaRenPureJavaGUIPanel() {
        super(new BorderLayout());
        FormPanel form = new FormPanel();
        form.addRow("Genome 1 (FASTA):", genome1Panel);
        form.addRow("Genome 1 annotation (GFF3/GTF):", gxf1Panel);
        form.addRow("Genome 2 (FASTA):", genome2Panel);
        form.addRow("Genome 2 annotation (GFF3/GTF):", gxf2Panel);
        form.addRow("Work folder:", wkDirPanel);
        form.addRow("Threads:", threadSpinner);
        form.addRow("", showPlotBox);
        form.addRow("", startButton);
        form.addRow("", statusLabel);
        add(form, BorderLayout.NORTH);
        startButton.addActionListener(e -> start());
    }

    /**
     * Checks the inputs and the folder before anything is configured. An early return leaves the
     * step unbuilt.
     */
    private void start() {
        File g1 = genome1Panel.fetchInputFile();
        File g2 = genome2Panel.fetchInputFile();
        File gx1 = gxf1Panel.fetchInputFile();
        File gx2 = gxf2Panel.fetchInputFile();
        File wkDir = wkDirPanel.fetchInputFile();
        // All four input files go through one loop with one shared message, so the message does
        // not name the file that failed.
        for (File f : new File[]{g1, gx1, g2, gx2}) {
            if (f == null || !f.isFile()) {
                JOptionPane.showMessageDialog(this, "Please set both genomes and both annotation files.");
                return;
            }
        }
        // A missing work folder is created with mkdirs. A path that is not a directory and cannot
        // be created is refused; an existing plain file is one such case.
        if (wkDir == null || (!wkDir.isDirectory() && !wkDir.mkdirs())) {
            JOptionPane.showMessageDialog(this, "Please set a valid work folder.");
            return;
        }
        OneStepLantaRenPureJava step = new OneStepLantaRenPureJava();
        step.setWkDirectory(wkDir);
        step.setInGenome_1(g1);
        step.setInGenome_2(g2);
        step.setInGxf_1(gx1);
        step.setInGxf_2(gx2);
        // The cast matches the Integer values of the int-based spinner model.
        step.setNumberOfThread((Integer) threadSpinner.getValue());
        // Read now, so the finish callback uses the choice made at start rather than a later
        // toggle.
        boolean showPlot = showPlotBox.isSelected();
        BackgroundTask.run(this, startButton, statusLabel, () -> {
            step.process();
            return null;
        }, done -> {
            statusLabel.setText("Finished: " + wkDir.getAbsolutePath());
            if (showPlot) {
                // Uses the same folder and genome files that were given to the step.
                OneStepMCScanDemoMain.showMultipleSpeciesSynteny(wkDir, g1, g2);
            }
        });
    }
}
