/*
 * Collects Gblocks trimming settings in a form and turns them into a runnable job. The constructor
 * adds one row per setting below the inherited input and output rows and registers job as the
 * start action. job copies the chosen files and every current widget value into a fresh Jgblocks
 * and returns a Job whose run calls process. Widget values are read inside job, before the Job is
 * returned, so later edits to the form do not change a Job already made.
 */
package brasalor.GUIexcutors.BioSoftPipeWrapper;

import GUIbeans.FileJobPanel;

import GUIbeans.FileOutputPanel;

import brasalor.bioIO.TrimMSA.Jgblocks;

import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Gblocks trimming of an aligned FASTA file ({@link Jgblocks}): the kept blocks of conserved
 * columns, and optionally a summary of sequences, total and kept sites.
 */
public class JGblocksGUIPanel extends FileJobPanel {

    final FileOutputPanel infoPanel = new FileOutputPanel();
    /**
     * The label marks values up to 1 as ratios; the ceiling of 100000 also lets a whole sequence
     * count be typed in.
     */
    final JSpinner isSpinner = new JSpinner(new SpinnerNumberModel(0.5, 0.0, 100000.0, 0.05));
    final JSpinner fsSpinner = new JSpinner(new SpinnerNumberModel(0.85, 0.0, 100000.0, 0.05));
    final JSpinner cpSpinner = new JSpinner(new SpinnerNumberModel(8, 1, 100000, 1));
    final JSpinner bl1Spinner = new JSpinner(new SpinnerNumberModel(10, 1, 100000, 1));
    final JSpinner bl2Spinner = new JSpinner(new SpinnerNumberModel(10, 1, 100000, 1));
    /**
     * Unlike the two thresholds above, this one is bounded to 0..1, so it can only be a ratio.
     */
    final JSpinner nonGapRatioSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 1.0, 0.05));
    final JComboBox<Jgblocks.GapTreatment> gapBox = new JComboBox<>(Jgblocks.GapTreatment.values());

    public JGblocksGUIPanel() {
        super("Input alignment (FASTA):", "Output alignment (FASTA):", false);
        form.addRow("Summary file (optional):", infoPanel);
        form.addRow("Conserved position, min. sequences (ratio if <= 1):", isSpinner);
        form.addRow("Flank position, min. sequences (ratio if <= 1):", fsSpinner);
        form.addRow("Max. contiguous non-conserved positions:", cpSpinner);
        form.addRow("Min. block length:", bl1Spinner);
        form.addRow("Min. block length after gap removal:", bl2Spinner);
        form.addRow("Min. ratio of non-gapped sequences:", nonGapRatioSpinner);
        form.addRow("Gap columns removed (NONE: below the ratio, HALF: half or fewer non-gapped, ALL: none):", gapBox);
        addStart("Please set the input file and the output.", this::job);
    }

    private Job job(File in, File out) {
        Jgblocks jg = new Jgblocks();
        jg.setInMSAfa(in);
        jg.setOutMSAfa(out);
        // The summary is optional, so this may pass whatever fetchOutputFile returns when no
        // summary file is set.
        jg.setOutInfo(infoPanel.fetchOutputFile());
        // Read through Number because a model built from double values holds a Double; doubleValue
        // works for any Number the spinner might hold.
        jg.setIS(((Number) isSpinner.getValue()).doubleValue());
        jg.setFS(((Number) fsSpinner.getValue()).doubleValue());
        // A plain Integer cast works because the model was built from int values, so getValue
        // returns an Integer.
        jg.setCP((Integer) cpSpinner.getValue());
        jg.setBL1((Integer) bl1Spinner.getValue());
        jg.setBL2((Integer) bl2Spinner.getValue());
        jg.setNonGapRatio(((Number) nonGapRatioSpinner.getValue()).doubleValue());
        jg.setGapTreatment((Jgblocks.GapTreatment) gapBox.getSelectedItem());
        // The lambda captures the fully configured jg, so the trimming work starts only when the
        // returned Job runs.
        return () -> jg.process();
    }
}
