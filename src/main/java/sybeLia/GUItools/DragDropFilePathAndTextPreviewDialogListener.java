package sybeLia.GUItools;

import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JTextField;

import sybeLia.FileTools;

/**
 * Puts the path of a file dropped on the field into it and shows its first 100 lines in a window.
 */
public class DragDropFilePathAndTextPreviewDialogListener extends DropTargetAdapter {

    private final JTextField textField;

    public DragDropFilePathAndTextPreviewDialogListener(JTextField textField) {
        this.textField = textField;
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        List<File> files = DragDropFilePathListener.droppedFiles(dtde);
        if (files.isEmpty()) {
            return;
        }
        File f = files.get(0);
        textField.setText(f.getAbsolutePath());
        if (f.isFile()) {
            try {
                new ShowMessage("Preview: " + f.getName(), FileTools.head(f, 100)).setVisible(true);
            } catch (IOException ex) {
                System.err.println("Cannot preview " + f + ": " + ex);
            }
        }
    }
}
