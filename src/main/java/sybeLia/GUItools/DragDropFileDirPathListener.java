package sybeLia.GUItools;

import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import javax.swing.JTextField;

/**
 * Puts the path of a folder dropped on the field into it; for a dropped file, the file's folder.
 */
public class DragDropFileDirPathListener extends DropTargetAdapter {

    private final JTextField textField;

    public DragDropFileDirPathListener(JTextField textField) {
        this.textField = textField;
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        List<File> files = DragDropFilePathListener.droppedFiles(dtde);
        if (!files.isEmpty()) {
            File f = files.get(0).getAbsoluteFile();
            textField.setText((f.isDirectory() ? f : f.getParentFile()).getAbsolutePath());
        }
    }
}
