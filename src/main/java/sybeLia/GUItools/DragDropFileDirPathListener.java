package sybeLia.GUItools;

import java.io.File;

import javax.swing.JTextField;

/**
 * Puts the path of a folder dropped on the field into it; for a dropped file, the file's folder.
 */
public class DragDropFileDirPathListener extends DragDropFilePathListener {

    public DragDropFileDirPathListener(JTextField textField) {
        super(textField);
    }

    @Override
    void dropped(File file) {
        File f = file.getAbsoluteFile();
        textField.setText((f.isDirectory() ? f : f.getParentFile()).getAbsolutePath());
    }
}
