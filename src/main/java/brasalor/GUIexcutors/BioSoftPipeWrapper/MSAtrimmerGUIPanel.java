package brasalor.GUIexcutors.BioSoftPipeWrapper;

import brasalor.bioIO.TrimMSA.trimMSA;

import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Removes the columns of an aligned FASTA file whose share of non-gapped sequences is below the
 * ratio ({@link trimMSA}).
 */
public class MSAtrimmerGUIPanel extends FileToFileToolPanel {

    final JSpinner ratioSpinner = new JSpinner(new SpinnerNumberModel(0.95, 0.0, 1.0, 0.05));

    public MSAtrimmerGUIPanel() {
        super("Input alignment (FASTA):", "Output alignment (FASTA):");
        form.addRow("Minimum ratio of non-gapped sequences:", ratioSpinner);
        addStartRows();
    }

    @Override
    Callable<?> job(File in, File out) {
        trimMSA tm = new trimMSA();
        tm.setInMSAfa(in);
        tm.setOutMSAfa(out);
        tm.setRatio(((Number) ratioSpinner.getValue()).floatValue());
        return () -> {
            tm.process();
            return null;
        };
    }
}
