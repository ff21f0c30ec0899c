package brasalor.GUIexcutors.BioSoftPipeWrapper;

import GUIbeans.FileJobPanel;

import brasalor.bioIO.BioSoftPipeServer.QuickRunMUSCLE;

import java.io.File;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Multiple alignment of a FASTA file with MUSCLE 3 ({@link QuickRunMUSCLE}, "muscle" from the bin
 * folder next to the jar).
 */
public class MuscleGUIPanel extends FileJobPanel {

    final JSpinner maxIterationSpinner = new JSpinner(new SpinnerNumberModel(16, 1, 10000, 1));

    public MuscleGUIPanel() {
        super("Input FASTA:", "Output alignment (FASTA):", false);
        form.addRow("Maximum iterations:", maxIterationSpinner);
        addStart("Please set the input file and the output.", this::job);
    }

    private Job job(File in, File out) {
        QuickRunMUSCLE muscle = new QuickRunMUSCLE();
        muscle.setMaxIteration((Integer) maxIterationSpinner.getValue());
        return () -> muscle.runMUSCLE(in, out);
    }
}
