package GUIbeans;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Chooses an input file (or folder).
 */
public class FileInputPanel extends PathFieldPanel {

    public FileInputPanel() {
        super(JFileChooser.FILES_AND_DIRECTORIES, false);
    }

    /** The chosen path, or null when none is set. */
    public File fetchInputFile() {
        return fetchPath();
    }
}
