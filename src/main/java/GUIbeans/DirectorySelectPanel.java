package GUIbeans;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Chooses a folder.
 */
public class DirectorySelectPanel extends PathFieldPanel {

    public DirectorySelectPanel() {
        super(JFileChooser.DIRECTORIES_ONLY, false);
    }

    /** The chosen folder, or null when none is set. */
    public File fetchInputFile() {
        return fetchPath();
    }
}
