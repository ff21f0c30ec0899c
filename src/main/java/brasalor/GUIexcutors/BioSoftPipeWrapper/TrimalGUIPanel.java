package brasalor.GUIexcutors.BioSoftPipeWrapper;

import brasalor.bioIO.BioSoftPipeServer.QuickTrimAL;

import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;

/**
 * Trims a multiple alignment with trimAl ({@link QuickTrimAL}, "trimal" from the bin folder next
 * to the jar).
 */
public class TrimalGUIPanel extends FileToFileToolPanel {

    final JComboBox<QuickTrimAL.AUTOMOD> modeBox = new JComboBox<>(QuickTrimAL.AUTOMOD.values());
    final JComboBox<QuickTrimAL.OUTFORMAT> formatBox = new JComboBox<>(QuickTrimAL.OUTFORMAT.values());

    public TrimalGUIPanel() {
        super("Input alignment:", "Output alignment:");
        form.addRow("Trimming method:", modeBox);
        form.addRow("Output format:", formatBox);
        addStartRows();
    }

    @Override
    Callable<?> job(File in, File out) {
        QuickTrimAL trimal = new QuickTrimAL();
        trimal.setInFile(in);
        trimal.setOutFile(out);
        trimal.setTrimMode((QuickTrimAL.AUTOMOD) modeBox.getSelectedItem());
        trimal.setOutfmt((QuickTrimAL.OUTFORMAT) formatBox.getSelectedItem());
        return () -> {
            trimal.trim();
            return null;
        };
    }
}
