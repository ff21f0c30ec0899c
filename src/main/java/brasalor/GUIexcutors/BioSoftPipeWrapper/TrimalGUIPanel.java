/*
 * Runs trimAl on an alignment file through QuickTrimAL. The user picks an automatic trimming
 * method and an output format from combo boxes. job sets both files and both choices on a new
 * QuickTrimAL and returns a Job that calls trim.
 */
package brasalor.GUIexcutors.BioSoftPipeWrapper;

import GUIbeans.FileJobPanel;

import brasalor.bioIO.BioSoftPipeServer.QuickTrimAL;

import java.io.File;

import javax.swing.JComboBox;

/**
 * Trims a multiple alignment with trimAl ({@link QuickTrimAL}, "trimal" from the bin folder next
 * to the jar).
 */
public class TrimalGUIPanel extends FileJobPanel {

    /**
     * Filled from the enum's values, so the selected item is always one of its constants and the
     * cast in job is valid.
     */
    final JComboBox<QuickTrimAL.AUTOMOD> modeBox = new JComboBox<>(QuickTrimAL.AUTOMOD.values());
    final JComboBox<QuickTrimAL.OUTFORMAT> formatBox = new JComboBox<>(QuickTrimAL.OUTFORMAT.values());

    public TrimalGUIPanel() {
        super("Input alignment:", "Output alignment:", false);
        form.addRow("Trimming method:", modeBox);
        form.addRow("Output format:", formatBox);
        addStart("Please set the input file and the output.", this::job);
    }

    private Job job(File in, File out) {
        QuickTrimAL trimal = new QuickTrimAL();
        trimal.setInFile(in);
        trimal.setOutFile(out);
        trimal.setTrimMode((QuickTrimAL.AUTOMOD) modeBox.getSelectedItem());
        trimal.setOutfmt((QuickTrimAL.OUTFORMAT) formatBox.getSelectedItem());
        // trim runs only when the returned Job is run, using the settings fixed above.
        return () -> trimal.trim();
    }
}
