package brasalor.GUIexcutors.BioSoftPipeWrapper;

import GUIbeans.FileJobPanel;

import brasalor.bioIO.BioSoftPipeServer.QuickRunMUSCLEv5;

import java.io.File;

import javax.swing.JComboBox;

/**
 * Multiple alignment of a FASTA file with MUSCLE 5 ({@link QuickRunMUSCLEv5}, "muscle5" from the
 * bin folder next to the jar); SUPER5 is the method for large inputs.
 */
public class MuscleV5GUIPanel extends FileJobPanel {

    final JComboBox<QuickRunMUSCLEv5.ALIGNMETHOD> methodBox = new JComboBox<>(QuickRunMUSCLEv5.ALIGNMETHOD.values());

    public MuscleV5GUIPanel() {
        super("Input FASTA:", "Output alignment (FASTA):", false);
        form.addRow("Method:", methodBox);
        addStart("Please set the input file and the output.", this::job);
    }

    private Job job(File in, File out) {
        QuickRunMUSCLEv5 muscle = new QuickRunMUSCLEv5();
        muscle.setAlignMethod((QuickRunMUSCLEv5.ALIGNMETHOD) methodBox.getSelectedItem());
        return () -> muscle.runMUSCLE(in, out);
    }
}
