package sybeLia.GUItools;

import java.io.File;
import java.io.IOException;

import javax.swing.JTextField;

import sybeLia.FileTools;

/**
 * Puts the path of a file dropped on the field into it and shows its first 100 lines in a window.
 */
public class DragDropFilePathAndTextPreviewDialogListener extends DragDropFilePathListener {

    public DragDropFilePathAndTextPreviewDialogListener(JTextField textField) {
        super(textField);
    }

    @Override
    void dropped(File f) {
        super.dropped(f);
        if (f.isFile()) {
            try {
                new ShowMessage("Preview: " + f.getName(), FileTools.head(f, 100)).setVisible(true);
            } catch (IOException ex) {
                System.err.println("Cannot preview " + f + ": " + ex);
            }
        }
    }
}
