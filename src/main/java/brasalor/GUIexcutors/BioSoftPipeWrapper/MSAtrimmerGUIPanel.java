package brasalor.GUIexcutors.BioSoftPipeWrapper;

import GUIbeans.FileJobPanel;

import brasalor.bioIO.TrimMSA.trimMSA;

import java.io.File;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Removes the columns of an aligned FASTA file whose share of non-gapped sequences is below the
 * ratio ({@link trimMSA}).
 */
public class MSAtrimmerGUIPanel extends FileJobPanel {

    final JSpinner ratioSpinner = new JSpinner(new SpinnerNumberModel(0.95, 0.0, 1.0, 0.05));

    public MSAtrimmerGUIPanel() {
        super("Input alignment (FASTA):", "Output alignment (FASTA):", false);
        form.addRow("Minimum ratio of non-gapped sequences:", ratioSpinner);
        addStart("Please set the input file and the output.", this::job);
    }

    private Job job(File in, File out) {
        trimMSA tm = new trimMSA();
        tm.setInMSAfa(in);
        tm.setOutMSAfa(out);
        tm.setRatio(((Number) ratioSpinner.getValue()).floatValue());
        return () -> tm.process();
    }
}
