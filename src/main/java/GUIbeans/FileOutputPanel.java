package GUIbeans;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Chooses an output file.
 */
public class FileOutputPanel extends PathFieldPanel {

    public FileOutputPanel() {
        super(JFileChooser.FILES_ONLY, true);
    }

    /** The chosen file, or null when none is set. */
    public File fetchOutputFile() {
        return fetchPath();
    }
}
