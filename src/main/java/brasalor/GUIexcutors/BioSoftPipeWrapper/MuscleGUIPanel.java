package brasalor.GUIexcutors.BioSoftPipeWrapper;

import brasalor.bioIO.BioSoftPipeServer.QuickRunMUSCLE;

import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Multiple alignment of a FASTA file with MUSCLE 3 ({@link QuickRunMUSCLE}, "muscle" from the bin
 * folder next to the jar).
 */
public class MuscleGUIPanel extends FileToFileToolPanel {

    final JSpinner maxIterationSpinner = new JSpinner(new SpinnerNumberModel(16, 1, 10000, 1));

    public MuscleGUIPanel() {
        super("Input FASTA:", "Output alignment (FASTA):");
        form.addRow("Maximum iterations:", maxIterationSpinner);
        addStartRows();
    }

    @Override
    Callable<?> job(File in, File out) {
        QuickRunMUSCLE muscle = new QuickRunMUSCLE();
        muscle.setMaxIteration((Integer) maxIterationSpinner.getValue());
        return () -> {
            muscle.runMUSCLE(in, out);
            return null;
        };
    }
}
