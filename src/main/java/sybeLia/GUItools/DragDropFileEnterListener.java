/*
 * Drop handler for a text area. It reads each dropped file as text and joins them with no
 * separator, in the order DragDropFilePathListener's helper returns them.
 */
package sybeLia.GUItools;

import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import sybeLia.FileTools;

/**
 * Replaces the text of the area with the content of the file(s) dropped on it.
 */
public class DragDropFileEnterListener extends DropTargetAdapter {

    private final JTextArea textArea;

    public DragDropFileEnterListener(JTextArea textArea) {
        this.textArea = textArea;
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        StringBuilder sb = new StringBuilder();
        try {
            for (File f : DragDropFilePathListener.droppedFiles(dtde)) {
                sb.append(FileTools.fileToString(f));
            }
            // The text is set only after every file has been read, so a read error leaves the old
            // text in place.
            textArea.setText(sb.toString());
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(textArea, "Cannot read the dropped file: " + ex.getMessage());
        }
    }
}
